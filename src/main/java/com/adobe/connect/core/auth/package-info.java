/**
 * Versions the auth package as 1.0 for OSGi semantic versioning.
 */
@Version("1.0")
package com.adobe.connect.core.auth;

import org.osgi.annotation.versioning.Version;
