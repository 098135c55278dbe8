/**
 * Marks the schedulers package as exported at OSGi package version 1.0.
 */
@Version("1.0")
package com.adobe.connect.core.schedulers;

import org.osgi.annotation.versioning.Version;
