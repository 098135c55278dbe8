/**
 * Declares version 1.0 for this listeners package's exported API.
 */
@Version("1.0")
package com.adobe.connect.core.listeners;

import org.osgi.annotation.versioning.Version;
