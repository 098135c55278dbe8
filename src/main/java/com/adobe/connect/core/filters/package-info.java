/**
 * Gives the filters package the OSGi semantic version 1.0.
 */
@Version("1.0")
package com.adobe.connect.core.filters;

import org.osgi.annotation.versioning.Version;
