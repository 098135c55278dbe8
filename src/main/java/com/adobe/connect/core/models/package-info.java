/**
 * Gives the exported models package OSGi version 1.0.
 */
@Version("1.0")
package com.adobe.connect.core.models;

import org.osgi.annotation.versioning.Version;
