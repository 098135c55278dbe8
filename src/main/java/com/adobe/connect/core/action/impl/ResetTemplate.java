/*
 * Replaces a template page in the repository with a copy of a source template, keeping the
 * replaced page's node name, title and templateId. execute resolves the source path against the
 * microsite root when needed, then locates the node to replace; for event templates this is the
 * top-level page under the private or shared folder. It removes that node, copies the source into
 * its parent and restores the kept values. Finally it saves and starts asynchronous replication of
 * the new node.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.replication.Replicator;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolverFactory;

public class ResetTemplate implements Action {

	@Override
	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {

		String connectServerUrl = (String) params
				.get("connect-server-url");
		String connectSessionId = (String) params
				.get("connect-session-id");
		Map<String, Object> responseMap = null;

		Session jcrSession = (Session) params.get("jcr-session");
		Replicator replicator = (Replicator) params.get("cq-replicator");
		ResourceResolverFactory resolverFactory = (ResourceResolverFactory) params
				.get("resource-factory");
		// These parameters are required; a missing one fails here with an unchecked exception
		// before the try block, so it is not converted to a ConnectServiceException.
		String type=((String[]) params
				.get("type"))[0];
		String srcPath = ((String[]) params
				.get("src-path"))[0];
		String tgtPath = ((String[]) params
				.get("tgt-path"))[0];

		String principalId = ((String[]) params
				.get("principal-id"))[0];
		String micrositeRootPath = ((String[]) params
				.get("microsite-root-path"))[0];
		try {

			Node connectInfo = jcrSession
					.getNode(Constants.CONNECTINFO_NODE_PATH);
			String defaultMicrositeTemplatePath = connectInfo.getProperty(
					"defaultMicrositeTemplate").getString();

			String systemEmailTemplatesPath = connectInfo.getProperty(
					"systemEmailTemplates").getString();

			Node tgtParentTemplateNode;				
			String tgtParentPath;						

			// Paths outside the system templates are relative to the microsite root
			if (!(srcPath.startsWith(defaultMicrositeTemplatePath)) && !(srcPath.startsWith(systemEmailTemplatesPath)))
				srcPath = micrositeRootPath + "/" + srcPath;


			// Looked up only so that a missing source path throws before the target node is
			// removed.
			jcrSession.getNode(srcPath);
			Node tgtTemplateNode = jcrSession.getNode(tgtPath);

			tgtParentTemplateNode = tgtTemplateNode.getParent();

			tgtParentPath = tgtParentTemplateNode.getPath();

			// tgtParentPath must lie under micrositeRootPath. For root "/content/site" and parent
			// "/content/site/en/events/event/private/u1" this yields "en/events/event/private/u1".
			String relativePath = tgtParentPath.substring(micrositeRootPath
					.length() + 1); // remove the microsite root and "/"
			// from the absolute path

			/*
			 * For event templates, the node to replace is the top-level
			 * template page directly below the user's private folder or the
			 * shared folder.
			 */

			if (type.equals("event")) {
				Node node = tgtTemplateNode;
				// Starting from a target such as ".../private/u1/tpl/sub" with principal "u1", the
				// loop climbs to ".../private/u1/tpl", and the copy is then created under
				// ".../private/u1".
				if (relativePath.startsWith("en/events/event/private")) {

					// walk up the tree until the parent of the node is the
					// user's folder (named after the principal id).

					while (node != null
							&& !node.getParent().getName()
									.equals(principalId)) {
						node = node.getParent();
					}

					tgtParentPath = node.getParent().getPath();
				} else if (relativePath.startsWith("en/events/event/shared")) {
					// walk up the tree until the parent of the node is the
					// shared folder.

					Node sharedFolderNode = jcrSession.getNode(micrositeRootPath
							+ "/en/events/event/shared");

					// Same climb for the shared folder, stopping at the node whose parent path
					// equals the shared folder's path.
					while (node != null
							&& !node.getParent().getPath()
									.equals(sharedFolderNode.getPath())) {
						node = node.getParent();
					}
					tgtParentPath = node.getParent().getPath();
				}

				// For other types, and for event paths in neither folder, the target node itself
				// is replaced and its direct parent receives the copy.
				tgtTemplateNode = node;
			}

			String templateName = tgtTemplateNode.getName();
			String displayName = tgtTemplateNode.getNode("jcr:content")
					.getProperty("jcr:title").getString();

			// Preserve the templateId of the replaced template
			String id = null;

			if (tgtTemplateNode.getNode("jcr:content").hasProperty("templateId"))
				id = tgtTemplateNode.getNode("jcr:content")
						.getProperty("templateId").getString();

			tgtTemplateNode.remove();

			Node newNode = ContentUtils.copyNode(srcPath, tgtParentPath,
					templateName, jcrSession);
			// When the old page had no templateId, id is null, and setting a null value in JCR
			// removes the property from the copy.
			newNode.getNode("jcr:content").setProperty("templateId", id);
			newNode.getNode("jcr:content").setProperty("jcr:title", displayName);
			

			// Saved before replication is queued, so the replicated path refers to persisted
			// content.
			jcrSession.save();

			ContentUtils.replicateNodeAsync(replicator, newNode.getPath(), null, resolverFactory);
			// responseMap is never assigned, so a successful reset returns null.
			return responseMap;
		} catch (Exception e) {
			// Any other exception is replaced by a REPOSITORY_ERROR carrying a fixed message.
			if (!(e instanceof ConnectServiceException))
				e = new ConnectServiceException(
						FailureCode.REPOSITORY_ERROR,
						"Unable to commit JCR session to repository");
			throw (ConnectServiceException) e;
		}

	}

}
