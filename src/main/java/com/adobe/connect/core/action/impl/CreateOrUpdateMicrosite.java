/*
 * Provisions a per-account microsite in the repository: execute validates the account id, copies a
 * fixed template page under the target parent, creates three account groups, sets their access
 * entries on the new page, then saves and replicates asynchronously. When the account node already
 * exists, it is only returned, saved and replicated. The group helpers derive names and paths
 * through ConnectUserManager, and each group is saved at once so that a JCR-SQL2 query can find
 * its stored node for replication. All failures reach the caller as ConnectServiceException.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.auth.ConnectUserManager;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.replication.Replicator;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.jackrabbit.value.StringValue;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.base.util.AccessControlUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CreateOrUpdateMicrosite.
 */
public class CreateOrUpdateMicrosite implements Action {

	/** The logger. */
	private static Logger logger = LoggerFactory
			.getLogger(CreateOrUpdateMicrosite.class);

	/**
	 * Creates the microsite by copying the default microsite template, or
	 * returns the existing microsite if it is already present.
	 */
	@Override
	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {
		try {
			logger.debug("Executing CreateOrUpdateMicrosite");
			// Collaborators come from the params map under fixed keys. Request values arrive as
			// String arrays and only the first element is used, so a missing key or an empty array
			// throws and is wrapped as INTERNAL_ERROR.
			JackrabbitSession session = (JackrabbitSession) params
					.get("jcr-session");
			SlingRepository repository = (SlingRepository) params
					.get("repository");
			Replicator replicator = (Replicator) params.get("cq-replicator");
			ResourceResolverFactory resolverFactory = (ResourceResolverFactory) params
					.get("resource-factory");
			UserManager userManager = session.getUserManager();
			String accountId = ((String[]) params.get("account-id"))[0];
			String zoneId = ((String[]) params.get("zone-id"))[0];
			String tgtParentPath = ((String[]) params.get("tgt-parent-path"))[0];
			// The returned node is not needed here; the call fails when the connect info node is
			// absent, which stops the action before anything is written.
			session.getNode(Constants.CONNECTINFO_NODE_PATH);
			String srcPath = "/content/adobeconnect/system/templates/default";
			Map<String, Object> responseMap = new HashMap<String, Object>();
			Node micrositeNode = null;
			boolean isZoneNodeCreated = false;
			try {
				// The account id must parse as a long: "12345" passes and "12a" throws. It stays a
				// string afterwards, and getEncryptedNodePath parses it again.
				Long.parseLong(accountId);
			} catch (NumberFormatException nfe) {
				logger.debug("CreateOrUpdateMicrosite: accountId must be a long number");
				throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
						"accountId must be a long number", nfe);
			}
			// The branch depends on whether tgtParentPath/accountId exists. For an existing
			// microsite, no groups, access entries or properties are touched.
			if (!session.nodeExists(tgtParentPath + "/" + accountId)) {
				// The parent page must exist before the template is copied below it. The returned
				// flag later widens replication to that parent.
				isZoneNodeCreated = createZoneIDNode(tgtParentPath, session);
				micrositeNode = ContentUtils.copyNode(srcPath, tgtParentPath,
						accountId, session);
				Node micrositeContentNode = micrositeNode.getNode("jcr:content");
				// createGroup saves the session, so the copied template is persisted here already,
				// unless the groups exist and the call returns early.
				createMicrositeGroups(micrositeNode, accountId, zoneId,
						session, replicator, userManager, repository,
						resolverFactory);
				Node accountPropertiesNode = micrositeNode
						.getNode("account_properties");
				// The account id is written both as a property and as the page title; these edits
				// are persisted by the later session.save.
				accountPropertiesNode.setProperty("accountId", accountId);
				micrositeContentNode.setProperty("jcr:title", accountId);
			} else if (session.nodeExists(tgtParentPath + "/" + accountId)) {
				micrositeNode = session
						.getNode(tgtParentPath + "/" + accountId);
			}

			if (micrositeNode != null) {
				responseMap.put("microsite-path", micrositeNode.getPath());
				// The save comes before replication, so the replicated path holds the saved
				// content.
				session.save();
				String pathToReplicate = micrositeNode.getPath();
				// A newly created zone page is replicated together with the microsite by
				// replicating the parent path instead.
				if (isZoneNodeCreated) {
					pathToReplicate = micrositeNode.getParent().getPath();
				}
				ContentUtils.replicateNodeAsync(replicator, pathToReplicate,
						null, resolverFactory);
			}
			return responseMap;
		} catch (Exception e) {
			// Any other exception, including repository and cast failures, becomes INTERNAL_ERROR
			// with the cause kept.
			if (!(e instanceof ConnectServiceException)) {
				e = new ConnectServiceException(FailureCode.INTERNAL_ERROR, e);
			}
			throw (ConnectServiceException) e;
		}
	}

	/**
	 * Creates the zone page at the given path if it does not exist yet.
	 * 
	 * @param zoneIDPath
	 *            path of the zone node
	 * @param adminSession
	 *            session used to create the node
	 * @return true if the node was created, false if it already existed
	 * @throws Exception
	 */
	private boolean createZoneIDNode(String zoneIDPath, Session adminSession)
			throws Exception {
		// Returning false when the path exists lets the caller skip replicating the parent.
		if (adminSession.nodeExists(zoneIDPath)) {
			return false;
		}
		// The page gets a jcr:content child with two fixed settings and is saved at once.
		Node node = JcrUtil.createPath(zoneIDPath, "cq:Page", adminSession);
		Node jcrNode = node.addNode("jcr:content", "cq:PageContent");
		jcrNode.setProperty("serverUrl", "http://localhost");
		jcrNode.setProperty("cookiePrefix", "breez");
		adminSession.save();
		return true;
	}

	/**
	 * Creates the microsite groups as a part of create microsite and grants
	 * them access to the microsite node.
	 * 
	 * @param micrositeNode
	 * @param accountId
	 * @param zoneId
	 * @param session
	 * @param replicator
	 * @param userManager
	 * @param repository
	 * @param resolverFactory
	 * @throws Exception
	 */
	private void createMicrositeGroups(Node micrositeNode, String accountId,
			String zoneId, JackrabbitSession session, Replicator replicator,
			UserManager userManager, SlingRepository repository,
			ResourceResolverFactory resolverFactory) throws Exception {
		// An existing admins group is taken to mean that setup was done, so group creation and all
		// access entries are skipped.
		if (isGroupsAlreadyCreated(session, zoneId, accountId))
			return;
		String encryptedGroupPath = null;
		// Each group goes through the same order: it is created, its stored node is found by
		// query, and that node is replicated asynchronously.
		Group adminsGroup = createGroup("admins", session, accountId, zoneId);
		encryptedGroupPath = getEncryptedNodePath("admins", session,
				repository, accountId, zoneId);
		ContentUtils.replicateNodeAsync(replicator, encryptedGroupPath, null,
				resolverFactory);
		Group eventAdminsGroup = createGroup("event-super-admins",
				session, accountId, zoneId);
		encryptedGroupPath = getEncryptedNodePath("event-super-admins",
				session, repository, accountId, zoneId);
		ContentUtils.replicateNodeAsync(replicator, encryptedGroupPath, null,
				resolverFactory);
		Group eventHostsGroup = createGroup("event-admins",
				session, accountId, zoneId);
		encryptedGroupPath = getEncryptedNodePath("event-admins",
				session, repository, accountId, zoneId);
		ContentUtils.replicateNodeAsync(replicator, encryptedGroupPath, null,
				resolverFactory);
		String micrositeNodePath = micrositeNode.getPath();
		// The contributor group must already exist. A missing one yields null, and the step fails
		// on getPrincipal.
		Group contributorGroup = (Group) session.getUserManager().getAuthorizable(
				"contributor");
		// By AccessControlUtil's argument order (granted, denied, removed, order), contributor
		// gets read in the denied slot, event-super-admins and admins are granted all, and
		// event-admins are granted read.
		AccessControlUtil.replaceAccessControlEntry(session,
				micrositeNode.getPath(), contributorGroup.getPrincipal(), null,
				new String[] { "{http://www.jcp.org/jcr/1.0}read" }, null, null);
		AccessControlUtil.replaceAccessControlEntry(session,
				micrositeNodePath, eventAdminsGroup.getPrincipal(),
				new String[] { "{http://www.jcp.org/jcr/1.0}all" }, null, null,
				null);
		AccessControlUtil.replaceAccessControlEntry(session,
				micrositeNodePath, adminsGroup.getPrincipal(),
				new String[] { "{http://www.jcp.org/jcr/1.0}all" }, null, null,
				null);
		AccessControlUtil.replaceAccessControlEntry(session,
				micrositeNodePath, eventHostsGroup.getPrincipal(),
				new String[] { "{http://www.jcp.org/jcr/1.0}read" }, null,
				null, null);
	}

	/**
	 * Builds /home/groups/<intermediate path>/<full group name> from the same ConnectUserManager
	 * helpers that createGroup uses.
	 */
	private String getGroupNodePath(String groupName, String accountId,
			String zoneId) {

		String fullGroupName = ConnectUserManager.getFullGroupName(groupName,
				accountId, zoneId);
		String intermediatePath = ConnectUserManager.getGroupIntermediatePath(
				groupName, accountId, zoneId);
		return "/home/groups/" + intermediatePath + "/" + fullGroupName;
	}

	/**
	 * creates group at the jcr node given by its intermediate path.
	 * 
	 * @param groupName
	 * @param session
	 * @param accountId
	 * @param zoneId
	 * @return the created group
	 * @throws Exception
	 */
	public static Group createGroup(String groupName,
			JackrabbitSession session, String accountId, String zoneId)
			throws Exception {
		// group name
		final String fullGroupName = ConnectUserManager.getFullGroupName(
				groupName, accountId, zoneId);
		String intermediatePath = ConnectUserManager.getGroupIntermediatePath(
				groupName, accountId, zoneId);
		// The principal name equals the authorizable id, so both refer to the same full group
		// name.
		Principal groupPrincipal = new Principal() {
			@Override
			public String getName() {
				return fullGroupName;

			}
		};
		// The intermediate path decides where the group node is placed. Saving at once makes the
		// group visible to the query in getEncryptedNodePath.
		Group group = session.getUserManager().createGroup(fullGroupName,
				groupPrincipal, intermediatePath);
		session.save();
		return group;
	}

	/**
	 * Finds the actual repository path of the group node by its principal
	 * name below the microsite's group folder.
	 */
	private String getEncryptedNodePath(String groupName,
			JackrabbitSession session, SlingRepository repository,
			String accountId, String zoneId) throws Exception {
		// Parsing again normalizes the search root: with %d, account "0042" becomes 42, which
		// gives /home/groups/adobeconnect/<zone>/42.
		long accountIdLongValue = Long.parseLong(accountId);
		final String fullGroupName = ConnectUserManager.getFullGroupName(
				groupName, accountId, zoneId);
		String address = String.format("/home/groups/adobeconnect/%s/%d",
				zoneId, accountIdLongValue);
		// The group name is passed as a bound variable rather than spliced into the query text.
		// The query matches any descendant whose principal name equals it.
		String sqlquery = "SELECT * FROM [nt:base] AS s WHERE ISDESCENDANTNODE(["
				+ address + "]) AND [rep:principalName] = $fullGroupName";
		QueryManager queryManager = session.getWorkspace().getQueryManager();
		Query query = queryManager.createQuery(sqlquery, Query.JCR_SQL2);
		query.bindValue("fullGroupName", new StringValue(fullGroupName));
		QueryResult result = query.execute();
		String actualGroupPath = null;
		NodeIterator iterator = result.getNodes();
		// The first match wins. No match throws, which aborts group setup and the whole action.
		if (iterator.hasNext()) {
			Node node = (Node) iterator.next();
			actualGroupPath = node.getPath();
			return actualGroupPath;
		} else {
			throw new Exception("error in retrieving the encrypted group path");
		}
	}

	/**
	 * Checks whether the microsite groups have already been created.
	 * 
	 * @param session
	 * @param zoneId
	 * @param accountId
	 * @return true if the admins group exists
	 */
	public static boolean isGroupsAlreadyCreated(JackrabbitSession session,
			String zoneId, String accountId) {
		Group group;
		try {
			// Looks up the id zoneId.accountId.admins; for example, zone "z1" and account "42"
			// give "z1.42.admins". Any lookup error counts as not created.
			String groupAdminId = zoneId + "." + accountId + "."
					+ "admins";
			group = (Group) session.getUserManager()
					.getAuthorizable(groupAdminId);
			if (group == null) {
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.debug("Error while fetching the group! ");
			return false;
		}
	}
}
