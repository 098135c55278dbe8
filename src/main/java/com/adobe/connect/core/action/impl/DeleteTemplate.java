package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.Replicator;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

public class DeleteTemplate implements Action {

	public DeleteTemplate() {
		super();
	}

	/**
	 * Executes the step to delete an AEM template node, commits the change to
	 * the JCR repository and replicates the deletion.
	 * 
	 * @param params
	 *            the action parameters
	 * @return Map<String, Object> responseMap
	 */

	@Override
	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {

		// Declaring variables;
		String connectServerUrl = (String) params.get("connect-server-url");
		String connectSessionId = (String) params.get("connect-session-id");
		// A replicator object initialized for deletion of template.
		Replicator replicator = (Replicator) params.get("cq-replicator");
		Session jcrSession = (Session) params
				.get("jcr-session");

		String srcPath = ((String[]) params.get("src-path"))[0];
		String micrositeRootPath = ((String[]) params
				.get("microsite-root-path"))[0];
		String type = ((String[]) params.get("type"))[0];

		Map<String, Object> responseMap = new HashMap<String, Object>();

		try {
			// get the node to be deleted and its parents path
			Node tNode = jcrSession.getNode(srcPath);
			String tParentPath = tNode.getParent().getPath();
			// The parent must lie strictly below the root; this also keeps the substring below in
			// range. For root "/c/r" and parent "/c/r/en/events/event/private/x", path is
			// "en/events/event/private/x".
			if (!isBelow(tParentPath, micrositeRootPath)) {
				throw new IllegalArgumentException("Path is not below "
						+ micrositeRootPath);
			}
			String path = tParentPath.substring(micrositeRootPath.length() + 1);

			if (type.equals("event")) {
				// Private event: climb from the node itself to the nearest ancestor whose
				// jcr:content carries templateId.
				if (path.startsWith("en/events/event/private")) {
					// walk up to the first node whose jcr:content has the
					// "templateId" property set
					while ((tNode != null)
							&& !((tNode.hasNode("jcr:content"))
									&& (tNode.getNode("jcr:content")
											.hasProperty("templateId")))) {
						tNode = tNode.getParent();
					}
				}

				// return the first node, whose parent is "shared" path
				else if (path
						.startsWith("en/events/event/shared")) {
					// return the shared folder node
					Node sharedFolderNode = jcrSession
							.getNode(micrositeRootPath
									+ "/en/events/event/shared");
					// return the node, whose parent is shared folder node
					while ((tNode != null)
							&& !(tNode.getParent().getPath()
									.equals(sharedFolderNode.getPath()))) {
						tNode = tNode.getParent();
					}
				}
			}
			// The parent is captured before removal; it becomes the redirect target.
			Node parent = tNode.getParent();
			if ((tNode.getNode("jcr:content")
					.hasProperty("templateId"))) {
				String templateId = tNode.getNode("jcr:content")
						.getProperty("templateId").getString();
				params.put("template-id",
						new String[] { templateId });
			} else {
				String displayName = tNode.getNode("jcr:content")
						.getProperty("jcr:title").getString();
				params.put("display-name",
						new String[] { displayName });
			}

			// Delete the template node and replicate the deletion.
			String completePath = tNode.getPath();
			// Checked again because the climb above may have left the microsite root.
			if (!isBelow(completePath, micrositeRootPath)) {
				throw new IllegalArgumentException("Path is not below "
						+ micrositeRootPath);
			}
			tNode.remove();
			jcrSession.save();
			replicator.replicate(jcrSession, ReplicationActionType.DELETE,
					completePath);
			// Redirect to the parent of the deleted node.
			responseMap.put("redirect-path", parent.getPath());
		} catch (Exception exception) {
			// Guard violations and repository errors alike become REPOSITORY_ERROR without a
			// cause.
			throw new ConnectServiceException(FailureCode.REPOSITORY_ERROR,
					"Unable to commit JCR session to repository");
		}

		return responseMap;
	}

	/**
	 * The added "/" keeps "/a/bc" from counting as below "/a/b", and a root never counts as below
	 * itself.
	 */
	private static boolean isBelow(String path, String rootPath) {
		return path != null && rootPath != null
				&& path.startsWith(rootPath + "/");
	}
}
