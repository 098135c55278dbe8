/*
 * Stand-in for the content host's query hit API.
 */
package com.day.cq.search.result;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.sling.api.resource.ValueMap;

public interface Hit {

    ValueMap getProperties() throws RepositoryException;

    Node getNode() throws RepositoryException;
}
