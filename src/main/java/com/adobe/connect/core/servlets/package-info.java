/**
 * Declares version 1.0 of this exported package for OSGi semantic versioning.
 */
@Version("1.0")
package com.adobe.connect.core.servlets;

import org.osgi.annotation.versioning.Version;
