package com.adobe.connect.core.models;

import com.adobe.connect.core.models.impl.AbstractConnectComponentImpl;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Model;

/**
 * Model class for retrieving event catalog link.
 */
@Model (
        adaptables = { Resource.class, SlingHttpServletRequest.class }
)

public class ErrorPage extends AbstractConnectComponentImpl{

    /**
     * Returns the event catalog page path.
     * @return event catalog page path.
     */
    public String getEventCatalogPageLink() {
        accountId = request.getParameter("accountId");
        zoneId = request.getParameter("zoneId");
        // A missing parameter passes this check, so the path may contain the text "null" and then
        // usually matches no node.
        if (!isPathSegment(zoneId) || !isPathSegment(accountId)) {
            return null;
        }
        // Only the English catalog page is looked up, whatever the request locale.
        String catalogNode = "/content/adobeconnect/" + zoneId + "/" + accountId + "/en/events/catalog";
        Session session = currentResolver.adaptTo(Session.class);
        try {
            if (!session.nodeExists(catalogNode)) {
                return null;
            } else {
                return catalogNode + ".html";
            }
        } catch (RepositoryException e) {
            // A repository error is treated the same as a missing catalog node.
            return null;
        }
    }

    /**
     * Checks that a value names a single node below its parent.
     * @param name the node name.
     * @return true if the name is a single path segment.
     */
    private static boolean isPathSegment(String name) {
        // Null is accepted here; only present values must be a single non-empty segment.
        if (name == null) {
            return true;
        }
        // Rejects slashes and the "." and ".." segments so a parameter cannot step to another part
        // of the content tree.
        return !name.isEmpty() && name.indexOf('/') < 0 && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Returns the error query parameter.
     * @return error string
     */
    public String getError() {
        // Returned as received, without any encoding.
        String error = request.getParameter("error");
        return error;
    }
}
