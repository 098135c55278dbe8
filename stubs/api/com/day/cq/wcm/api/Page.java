/*
 * Stand-in for the content host's page API: the members this bundle calls.
 */
package com.day.cq.wcm.api;

import org.apache.sling.api.resource.Resource;

public interface Page {

    String getPath();

    Resource getContentResource();
}
