/*
 * Deletes one account's microsite. For a zone and account id, it removes the content page, the
 * user folder and the group folder below three fixed roots, saves once, then replicates a delete
 * for each node it found.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.Replicator;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteMicrosite implements Action {

	/**
	 * The roots end in a slash, so the zone and account id are appended directly: zone "z1" and
	 * account "42" give /content/adobeconnect/z1/42 and the matching user and group paths.
	 */
	private static String CONTENT_PATH = "/content/adobeconnect/";
	private static String USER_PATH = "/home/users/adobeconnect/";
	private static String GROUP_PATH = "/home/groups/adobeconnect/";
	private static Logger logger = LoggerFactory
			.getLogger(DeleteMicrosite.class);

	/**
	 * Executes the step to delete a microsite: removes its content, user and
	 * group nodes and replicates the deletions.
	 * 
	 * @param params
	 *            the action parameters
	 * @return always null
	 */

	@Override
	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {
		String connectServerUrl = (String) params.get("connect-server-url");
		String connectSessionId = (String) params.get("connect-session-id");
		Replicator replicator = (Replicator) params.get("cq-replicator");
		Session jcrSession = (Session) params
				.get("jcr-session");

		String zoneID = ((String[]) params.get("zone-id"))[0];
		String accountId = ((String[]) params.get("account-id"))[0];
		String contentPath = CONTENT_PATH + zoneID + "/" + accountId;
		String userPath = USER_PATH + zoneID + "/" + accountId;
		String groupPath = GROUP_PATH + zoneID + "/" + accountId;

		try {
			Node contentNode = null;
			Node userNode = null;
			Node groupNode = null;
			String contentAEMPath = null;
			String userAEMPath = null;
			String groupAEMPath = null;
			try {
				// Each removal has its own try, so a missing node is only logged and the other
				// removals still run.
				contentNode = jcrSession.getNode(contentPath);
				contentAEMPath = contentNode.getPath();
				contentNode.remove();
			} catch (Exception e) {
				logger.error("Not able to delete contentPath = " + contentPath);
			}
			
			try{
				userNode = jcrSession.getNode(userPath);
				userAEMPath = userNode.getPath();
				userNode.remove();
			} catch (Exception e) {
				logger.error("Not able to delete userPath = " + userPath);
			}
			
			try{
				groupNode = jcrSession.getNode(groupPath);
				groupAEMPath = groupNode.getPath();
				groupNode.remove();
			} catch (Exception e) {
				logger.error("Not able to delete groupPath = " + groupPath);
			}
			// One save commits every removal. A failure here or in replication becomes
			// REPOSITORY_ERROR, and the original cause is dropped.
			jcrSession.save();
			// Delete replication runs only after the save, and only for paths whose node was
			// fetched.
			if (contentNode != null) {
				replicator.replicate(jcrSession, ReplicationActionType.DELETE,
						contentAEMPath);
			}
			
			if(userNode != null){
				replicator.replicate(jcrSession, ReplicationActionType.DELETE,
						userAEMPath);
			}
			
			if(groupNode != null){
				replicator.replicate(jcrSession, ReplicationActionType.DELETE,
						groupAEMPath);
			}
		} catch (Exception e) {
			throw new ConnectServiceException(FailureCode.REPOSITORY_ERROR,
					"Unable to commit JCR session to repository");
		}
		// Callers get null, not an empty map.
		return null;
	}
}
