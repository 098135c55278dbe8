/*
 * Stand-in for the content host's UI datasource.
 */
package com.adobe.granite.ui.components.ds;

import java.util.Iterator;

import org.apache.sling.api.resource.Resource;

public interface DataSource {

    Iterator<Resource> iterator();
}
