/*
 * Registers a cluster zone as a page node at /content/adobeconnect/<zone-id> in the content
 * repository and stores its server URL and cookie prefix on the page's jcr:content node. execute
 * reads the JCR session, replicator and resolver factory from params and calls createZoneIDNode.
 * It starts asynchronous replication only when that call reports a new node. An existing zone is
 * left unchanged and is not replicated, and the returned map is always empty.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.replication.Replicator;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterZoneCreate implements Action {

    private static Logger logger = LoggerFactory.getLogger(ClusterZoneCreate.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException {
        try {
            logger.debug("Executing ClusterZoneCreate");
            JackrabbitSession session = (JackrabbitSession)params.get("jcr-session");
            SlingRepository repository = (SlingRepository)params.get("repository");
            Replicator replicator = (Replicator) params.get("cq-replicator");
            ResourceResolverFactory resolverFactory = (ResourceResolverFactory)params.get("resource-factory");
            String zoneId = ((String[])params.get("zone-id"))[0];
            // These defaults apply when the request omits server-url or cookie; when either is
            // supplied, only the first value of its array is taken.
            String serverUrl = "http://localhost";
            String cookie = "breez";

            if (params.get("server-url")!=null) {
                serverUrl = ((String[])params.get("server-url"))[0];
            }
            if (params.get("cookie")!=null) {
                cookie = ((String[])params.get("cookie"))[0];
            }

            Map<String, Object> responseMap = new HashMap<String, Object>();
            Node zoneNode = null;

            String zoneNodePath = "/content/adobeconnect/" + zoneId;
            boolean isZoneNodeCreated = createZoneIDNode(zoneNodePath, session, serverUrl, cookie);

            if (isZoneNodeCreated) {
                zoneNode = session.getNode(zoneNodePath);
                String pathToReplicate = zoneNode.getPath();
                ContentUtils.replicateNodeAsync(replicator, pathToReplicate, null, resolverFactory);
            }

            return responseMap;

        } catch (Exception e) {
            // Any other failure, including a missing zone-id, is wrapped as INTERNAL_ERROR; a
            // ConnectServiceException passes through unchanged.
            if (!(e instanceof ConnectServiceException)) e = new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                    e);
            throw (ConnectServiceException) e;
        }

    }

    private boolean createZoneIDNode(String zoneIDPath, Session adminSession, String serverURL, String cookie)
            throws Exception {
        // An existing path is left untouched and false is returned, so repeating the call for the
        // same zone has no effect.
        if (adminSession.nodeExists(zoneIDPath)) return false;

        // createPath builds any missing ancestors as well as the cq:Page node itself.
        Node node = JcrUtil.createPath(zoneIDPath, "cq:Page", adminSession);
        Node jcrNode = node.addNode("jcr:content", "cq:PageContent");

        jcrNode.setProperty("serverUrl", serverURL);
        jcrNode.setProperty("cookiePrefix", cookie);

        // Saving here persists the node before execute reads it back and replicates its path.
        adminSession.save();

        return true;
    }
}
