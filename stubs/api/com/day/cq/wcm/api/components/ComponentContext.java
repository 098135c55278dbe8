/*
 * Stand-in for the content host's component context: the resource being rendered.
 */
package com.day.cq.wcm.api.components;

import org.apache.sling.api.resource.Resource;

public interface ComponentContext {

    Resource getResource();
}
