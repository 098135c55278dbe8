/*
 * Resolves repository page paths for an event through ContentUtils, using the JCR session and
 * String[] parameters from params. With a page type, one entry keyed by that type holds the page
 * path plus ".html", or an error page path when no node is found. Without one, every page type
 * found maps to its node path with no suffix. Repository failures are logged and rethrown as
 * REPOSITORY_ERROR.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.ContentUtils;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the page paths of an event, either for the requested page type
 * or for all of its pages.
 *
 */
public class FetchEventPage implements Action {

	protected static final Logger log = LoggerFactory.getLogger(FetchEventPage.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException,
            APIException {

        Map<String, Object> returnMap = new HashMap<String, Object>();

        Session jcrSession = (Session) params.get("jcr-session");

        try {

            // Only the first element of the event-id array is used; a missing key throws
            // NullPointerException.
            String eventId = ((String[]) params.get("event-id"))[0];
            
            if (params.containsKey("page-type")) {
            	
            	String pageType = ((String[]) params.get("page-type"))[0];
            	Node pageNode = ContentUtils.getEventPage(pageType, eventId, Constants.EVENT_ASSOCIATER_COMPONENT,
            			jcrSession);
            	
            	String eventPage = null;
            	if (pageNode != null) {
            		eventPage = pageNode.getPath() + ".html";
            	} else {
            		// Callers always receive a path for the requested type; a missing page maps to
            		// this error page instead of null.
            		eventPage = "system/error.html?error=event-page-not-found";
            	}
            	returnMap.put(pageType, eventPage);

            } else {
            	Map<String, Node> eventNodes = ContentUtils.getEventPage(eventId,
            			Constants.EVENT_ASSOCIATER_COMPONENT, jcrSession);
            	for (String pageType : eventNodes.keySet()) {
            		// Paths here carry no ".html" suffix, unlike the single-type branch above.
            		returnMap.put(pageType, eventNodes.get(pageType).getPath());
            	}
            }
            
        } catch (RepositoryException e) {
        	log.warn("Error while getting event page", e);
            throw new ConnectServiceException(FailureCode.REPOSITORY_ERROR, e);
        }

        return returnMap;
    }
}
