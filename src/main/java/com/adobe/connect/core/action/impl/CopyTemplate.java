/*
 * Copies an event or email template node into a target folder under a microsite root, then stamps
 * the copy with the new template id and display name, saves it and replicates it. execute also
 * writes is-shared, template-type, path and create-new back into the caller's params map, so a
 * caller that reads params afterwards sees the derived values. For event templates kept in the
 * private or shared event folders, the source is widened to the template's top node so the whole
 * template subtree is copied.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.replication.Replicator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

public class CopyTemplate implements Action {

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException {

        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");
        APISession connectAPISession = null;
        Map<String, Object> responseMap = null;

        if (connectSessionId != null) {
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }

        Session jcrSession = (Session) params.get("jcr-session");
        Replicator replicator = (Replicator) params.get("cq-replicator");

        try {
            String name = URLDecoder.decode(((String[]) params.get("name"))[0], StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            String name = ((String[]) params.get("name"))[0];
        }

        String templateId = ((String[]) params.get("template-id"))[0];

        String displayName;
        try {
            // The display name is URL-decoded as UTF-8; if the encoding is reported as
            // unsupported, the raw first value is used.
            displayName = URLDecoder.decode(((String[]) params.get("display-name"))[0], StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            displayName = ((String[]) params.get("display-name"))[0];
        }
        String type = ((String[]) params.get("type"))[0];
        String srcPath = ((String[]) params.get("src-path"))[0];
        String destFolder = ((String[]) params.get("dest-folder"))[0];
        String micrositeRootPath = ((String[]) params.get("microsite-root-path"))[0];
        String principalId = ((String[]) params.get("principal-id"))[0];

        try {
            Node templateNode = jcrSession.getNode(srcPath);

            // "private" becomes private/<principal-id>; any other folder name is used as given and
            // marks the copy as shared.
            if (destFolder.equals("private")) {
                destFolder = destFolder + "/" + principalId;
                params.put("is-shared", new String[] { "false" });
            } else {
                params.put("is-shared", new String[] { "true" });
            }

            // For example, root "/site", type "event", folder "private" and principal "p1" give
            // "/site/en/events/event/private/p1".
            String tgtParentPath = micrositeRootPath + "/en/events/" + type + "/" + destFolder;

            // This is the parent path relative to the microsite root without its leading slash: a
            // source "/site/en/events/event/shared/t1/p" has parent
            // "/site/en/events/event/shared/t1", which gives "en/events/event/shared/t1".
            String relativePath = templateNode.getParent().getPath().substring(micrositeRootPath.length() + 1);
            if (type.equals("event")) {
                params.put("template-type", new String[] { "template-type-event" });
                if (relativePath.startsWith("en/events/event/private")) {
                    // walk up to the template's top node directly under the principal's folder
                    Node node = templateNode;
                    // For example, a source "/site/en/events/event/private/p1/t1/p" walks up to
                    // "/site/en/events/event/private/p1/t1", the node whose parent is named after
                    // the requesting principal-id.
                    while (node != null && !node.getParent().getName().equals(principalId)) {
                        node = node.getParent();
                    }
                    srcPath = node.getPath();
                } else if (relativePath.startsWith("en/events/event/shared")) {
                    Node sharedFolderNode = jcrSession.getNode(micrositeRootPath + "/en/events/event/shared");
                    // walk up to the template's top node directly under the shared folder
                    Node node = templateNode;
                    // The same walk for shared templates stops at the child of the shared folder,
                    // matched by full path.
                    while (node != null && !node.getParent().getPath().equals(sharedFolderNode.getPath())) {
                        node = node.getParent();
                    }
                    srcPath = node.getPath();
                }
            } else if (type.equals("email")) {
                params.put("template-type", new String[] { "template-type-email" });
            }
            // Stores the target folder relative to the microsite root with a trailing slash, e.g.
            // "en/events/event/private/p1/".
            params.put("path", new String[] { tgtParentPath.substring(micrositeRootPath.length() + 1) + "/" });

            params.put("create-new", "true");

            // The copy is named after the template id; templateId and jcr:title are set on its
            // jcr:content child before a single save.
            Node newNode = ContentUtils.copyNode(srcPath, tgtParentPath, templateId, jcrSession);
            newNode.getNode("jcr:content").setProperty("templateId", templateId);

            newNode.getNode("jcr:content").setProperty("jcr:title", displayName);
            jcrSession.save();
            ContentUtils.replicateNode(replicator, jcrSession, newNode);

        } catch (Exception e) {
            // Any other exception, including a missing source node, is reported as
            // REPOSITORY_ERROR with a fixed message.
            if (!(e instanceof ConnectServiceException)) e = new ConnectServiceException(
                    FailureCode.REPOSITORY_ERROR, "Unable to commit JCR session to repository");
            throw (ConnectServiceException) e;

        }
        return responseMap;

    }
}
