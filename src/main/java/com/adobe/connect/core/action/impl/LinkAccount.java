/*
 * Links this deployment to a Connect account. It reads the account and zone ids, logs in as the
 * given admin, and requires membership in an admin group and a supported server version. It then
 * records the CQ publish server URL on the Connect account, and stores and replicates the
 * configuration in the JCR. Request values arrive as String arrays and only the first element is
 * used; URLs are trimmed and lose one trailing slash. The JCR session taken from params is also
 * used for the version lookup and is logged out once storage has been attempted.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.replication.Replicator;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Session;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkAccount implements Action {

	private static Logger logger = LoggerFactory
			.getLogger(LinkAccount.class);

	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {

		Session jcrSession = (Session) params.get("jcr-session");

		// Only the presence of the four keys is checked; their array contents are read without
		// further validation.
		if (!params.containsKey("connect-url")
				|| !params.containsKey("connect-admin-login")
				|| !params.containsKey("connect-admin-pwd")
				|| !params.containsKey("cq-publish-url")) {
			throw new ConnectServiceException(FailureCode.NO_DATA,
					"Required params missing.");
		}

		String adminLogin = ((String[]) params
				.get("connect-admin-login"))[0]
				.trim();

		String connectServerUrl = ((String[]) params
				.get("connect-url"))[0]
				.trim();
		connectServerUrl = (connectServerUrl.endsWith("/")) ? connectServerUrl.substring(0,
						connectServerUrl.length() - 1) : connectServerUrl;

		String cqPublishServerUrl = ((String[]) params
				.get("cq-publish-url"))[0]
				.trim();
		cqPublishServerUrl = (cqPublishServerUrl.endsWith("/")) ? cqPublishServerUrl
				.substring(0, cqPublishServerUrl.length() - 1) : cqPublishServerUrl;

		APIResult result;
		String connectSessionId = null;
		String accountId;
		String zoneId;

		try {
			// common-info is called with a null session id, before login, to learn the account id
			// needed for the login and the zone id used in the JCR path. Any failure here,
			// including a missing element, becomes API_ERROR.
			result = APIUtil.executeApi(connectServerUrl, connectSessionId, APIName.COMMON_INFO, null, null);
			Element commonElement = result.getResponse().getChild("common");
			accountId = commonElement.getChild("account").getAttributeValue("account-id");
			zoneId = commonElement.getChild("zone-id").getValue(); 			
		} catch (Exception ex) {
			throw new ConnectServiceException(FailureCode.API_ERROR, "Unable to get account id from common-info api.");
		}

		Map<String, Object> responseMap = new HashMap<String, Object>();

		Map<String, Object> statusMap = new HashMap<String, Object>();

		// Constructing params for the login api
		Map<String, String[]> cmdParams = new HashMap<String, String[]>();
		cmdParams.put("login", new String[] { adminLogin });
		// The password array is passed to the login call unchanged.
		cmdParams.put("password", (String[]) params.get("connect-admin-pwd"));
		cmdParams.put("account-id", new String[] { accountId });

		try {
			// The session id returned by login is used for the group-membership, remote-server and
			// field-update calls below.
			connectSessionId = ConnectUtil.loginToConnect(connectServerUrl, cmdParams);
			String connectServerVersion = ConnectUtil.getConnectServerVersion(connectServerUrl);
			String versionSupport = ContentUtils.getConnectVersionSupport(
					(Session) params.get("jcr-session"), connectServerVersion);
			// Asks for the caller's membership in these four groups; the check below treats a
			// group missing from the map as not a member.
			Map<String, Boolean> groupMembershipMap = ConnectUtil.getPrimaryGroupmemberships(connectServerUrl,
					connectSessionId,
					new String[] { "event-super-admins", "admins", "hosted-admins", "hosted-account-admins" });

			// Passes when at least one of the four groups maps to true; with none true, NO_ACCESS
			// is thrown before the version support is even considered.
			if (!(groupMembershipMap.containsKey("event-super-admins") && 
					groupMembershipMap.get("event-super-admins"))
					&& !(groupMembershipMap.containsKey("admins") && 
							groupMembershipMap.get("admins"))
					&& !(groupMembershipMap.containsKey("hosted-admins") && 
							groupMembershipMap.get("hosted-admins"))
					&& !(groupMembershipMap.containsKey("hosted-account-admins") && 
							groupMembershipMap.get("hosted-account-admins"))) {
				throw new ConnectServiceException(FailureCode.NO_ACCESS);
			} else if ("no-support".equals(versionSupport)) {
				throw new ConnectServiceException(FailureCode.NOT_SUPPORTED);
			} else if ("full-support".equals(versionSupport)
					|| "unknown-support".equals(versionSupport)) {
				String[] forceLink = (String[]) params.get("force");
				if ((null == forceLink)
						|| !("true".equals(forceLink[0].trim()))) {
					String remoteCQPublishServer = ConnectUtil
							.getRemoteCQPublishServer(connectServerUrl,
									connectSessionId);
					if ((null != remoteCQPublishServer)
							&& (!cqPublishServerUrl
									.equals(remoteCQPublishServer))) {
						throw new ConnectServiceException(
								FailureCode.EXISTING_CONFIG,
								remoteCQPublishServer);
					}
				}
				// The result now holds the acl-field-update reply, whose status is checked below.
				result = updateRemoteCQinConnect(accountId, cqPublishServerUrl,
						connectServerUrl, connectSessionId);
			}
			responseMap.put("version-support", versionSupport);
			// If versionSupport matched none of the branches, result still holds the common-info
			// reply, so that status decides. Otherwise "no-access" with subcode "no-login" maps to
			// LOGIN_ERROR and with "denied" to NO_ACCESS; every other non-ok status becomes
			// INTERNAL_ERROR.
			if (!"ok".equals(result.getStatusCode())) {
				if ("no-access".equals(result.getStatusCode())) {
					if ("no-login".equals(result.getStatusSubCode())) {
						throw new ConnectServiceException(
								FailureCode.LOGIN_ERROR);
					} else if ("denied".equals(result.getStatusSubCode())) {
						throw new ConnectServiceException(FailureCode.NO_ACCESS);
					}
				}
				throw new ConnectServiceException(FailureCode.INTERNAL_ERROR);
			}
		} catch (ConnectServiceException ex) {
			// The rethrown exception carries only the caught error code and message.
			throw new ConnectServiceException(ex.getErrorCode(),
					ex.getMessage());
		}
		
		
		// Storing the account configuration in the JCR
		Replicator replicator = (Replicator)params.get("cq-replicator");
		
		try{			
			// Account id, admin login and publish URL go on the connect info node, while the
			// server URL goes on the zone's jcr:content node. That node's path is built from the
			// zone id read from common-info.
			jcrSession.getNode(Constants.CONNECTINFO_NODE_PATH).setProperty("accountId", accountId);
			jcrSession.getNode(Constants.CONNECTINFO_NODE_PATH).setProperty("adminLogin", adminLogin);
			jcrSession.getNode(Constants.CONNECTINFO_NODE_PATH).setProperty("cqPublishServerUrl", cqPublishServerUrl);
			jcrSession.getNode("/content/adobeconnect/"+ zoneId +"/jcr:content").setProperty("serverUrl", connectServerUrl);
			// Saved before replication so that the replicated nodes carry the new property values.
			jcrSession.save();			
			//Replicating the changes
			ContentUtils.replicateNode(replicator, jcrSession, jcrSession.getNode(Constants.CONNECTINFO_NODE_PATH));
			ContentUtils.replicateNode(replicator, jcrSession, jcrSession.getNode("/content/adobeconnect/"+ zoneId +"/jcr:content"));
		}
		catch(Exception ex){
			throw new ConnectServiceException(FailureCode.REPOSITORY_ERROR, "Unable to set Event package configuration values: "+ ex.getMessage());
		}finally {
			
			// Runs whether the storage succeeded or failed, so the session cannot be used after
			// this method returns.
			jcrSession.logout();
		}
		
		// The ok status is added only after every step above has succeeded.
		statusMap.put("@code", "ok");
		responseMap.put("status", statusMap);

		return responseMap;
	}

	/**
	 * Helper method to set the remote CQ publish server URL in Connect
	 */
	private APIResult updateRemoteCQinConnect(String accountId, String url,
			String connectServerUrl, String connectSessionId)
			throws ConnectServiceException {

		// Writes the account's remote-cq-publish-server field through acl-field-update, using the
		// account id as the acl-id.
		Map<String, String[]> fieldUpdateParams = new HashMap<String, String[]>();

		fieldUpdateParams.put("acl-id", new String[] { accountId });
		fieldUpdateParams.put("field-id",
				new String[] { "remote-cq-publish-server" });
		fieldUpdateParams.put("value", new String[] { url });

		return APIUtil.executeApi(connectServerUrl, connectSessionId,
				APIName.ACL_FIELD_UPDATE, null, fieldUpdateParams);
	}
}
