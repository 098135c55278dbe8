/*
 * Keeps repository users in step with the Connect account behind a Connect session cookie.
 * createOrUpdateUser is the entry point: on a cache miss it asks the Connect server for the user's
 * account, locale and primary groups through the common-info XML API, then, with a service
 * resolver's session, either creates the user or refreshes an existing one whose rep:lastsynced
 * stamp is older than cacheExpiration seconds. A refresh rewrites profile properties, adds the
 * user to zone/account-qualified groups, adds the configured auto groups and drops direct
 * memberships no longer declared. Each sync also sets up the account groups with their microsite
 * ACLs and per-user private template folders. Auto-save is switched off while a user is written so
 * the changes land in one save.
 */
package com.adobe.connect.core.auth;

import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APISessionUser;
import com.adobe.connect.client.xmlapi.ServerInfo;
import com.adobe.connect.core.action.impl.CreateOrUpdateMicrosite;
import com.adobe.connect.core.util.CacheMap;
import com.adobe.connect.core.util.ContentUtils;

import java.security.Principal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.Group;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.base.util.AccessControlUtil;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component responsible for syncing Adobe Connect user info with crx users and
 * groups and storing it on the CRX server.
 */
public class ConnectUserManager {

    private static final Logger logger = LoggerFactory.getLogger(ConnectUserManager.class);
    
    /**
     * Written as a Calendar value by setLastSynced and read back with getLong, which JCR converts
     * from a date to epoch milliseconds.
     */
    protected static final String LASTSYNCED_PROPERTY = "rep:lastsynced";
	/**
	 * The trailing slash lets a zone id be appended directly, as in /content/adobeconnect/z1/7 for
	 * zone z1 and account 7.
	 */
	private static final String MICROSITES_PATH = "/content/adobeconnect/";
	/**
	 * Root that the user's intermediate path and id are appended to when building a user node
	 * path.
	 */
	private static final String USERS_PATH = "/home/users";


    /**
     * Keyed by Connect session id and holding ConnectUserInfo values; a hit skips both the Connect
     * call and all repository work.
     */
    private CacheMap connectUserInfoCache = null;

    /**
     * Group ids every non-group user is added to on creation and on each full sync;
     * syncGroupMembership treats them as declared so they are never removed.
     */
    private final Set<String> autoGroupMembership;

    /**
     * updateUser multiplies this by 1000 and compares it with milliseconds, so it counts seconds
     * there; the same value also sets the cache's expiry.
     */
    private long cacheExpiration;

    private ResourceResolverFactory resolverFactory;
    
    /**
     * The set is stored as given, so later changes to it by the caller show up in membership
     * syncs.
     */
    public ConnectUserManager(Set<String> autoGroupMembership, long cacheExpiration, int cacheMaxSize
    		, final ResourceResolverFactory resolverFactory) {
        this.cacheExpiration = cacheExpiration;
        this.autoGroupMembership = autoGroupMembership;
        this.connectUserInfoCache = new CacheMap(cacheExpiration, cacheMaxSize);
        this.resolverFactory = resolverFactory;
    }

    /**
     * Does nothing when the info is null or an authorizable with the CRX id already exists.
     * Failures while creating are logged, not thrown, so callers must look the user up again to
     * know whether it was made.
     */
    public synchronized void createUser(JackrabbitSession session, final ConnectUserInfo connectUserInfo) throws RepositoryException {
        UserManager userManager = session.getUserManager();

        if (connectUserInfo != null) {
            Authorizable user = userManager.getAuthorizable(connectUserInfo.getCrxUserId());
            if (user == null) {
                // Temporarily disable auto-save; it is restored in the finally block.
                boolean revertAutoSave = false;
                // If the implementation cannot switch auto-save off, revertAutoSave stays false
                // and the finally block leaves the setting as it was.
                if (userManager.isAutoSave()) {
                    try {
                        userManager.autoSave(false);
                        revertAutoSave = true;
                    } catch (UnsupportedRepositoryOperationException ignore) {
                    }
                }

                try {
                    logger.info("User not created yet, creating user: " + connectUserInfo.getCrxUserId());
                    // The principal is named with the CRX user id, while the authorizable below is
                    // created under the prefix plus the Connect login.
                    Principal userPrincipal = new Principal() {
                        @Override
                        public String getName() {
                            return connectUserInfo.getCrxUserId();
                        }
                    };

                    //create a user with a randomly generated password
                    user = userManager.createUser(connectUserInfo.getCrxUserIdPrefix() + connectUserInfo.getLogin(),
                            UUID.randomUUID().toString(), userPrincipal, connectUserInfo.getCrxIntermediatePath());
                    // The password is a random UUID that is neither stored nor returned here.
                    logger.debug("Syncing user profile properties: " + connectUserInfo.getCrxUserId());
                    // UserManager.createUser returns a User, so the cast holds; this step also
                    // stamps rep:lastsynced.
                    applyUserProfileProperties(session, connectUserInfo, (User) user);
                    logger.debug("Applying connect group memberships: " + connectUserInfo.getCrxUserId());
                    // A throwaway set is passed because a new user has no stale memberships to
                    // remove.
                    applyConnectGroupMembership(session, connectUserInfo, user, new HashSet<String>());
                    logger.debug("Applying new user auto group memberships: " + connectUserInfo.getCrxUserId());
                    applyAutoGroupMembership(session, user);

                    // Saved explicitly only when auto-save is off, which is the case whenever the
                    // toggle above succeeded.
                    if (!userManager.isAutoSave()) {
                        session.save();
                    }
                } catch (Exception ex) {
                    logger.error("Error creating user: " + ex.toString());
                } finally {
                    if (revertAutoSave) {
                        userManager.autoSave(true);
                    }
                }
            }
        }

    }

    /**
     * The user must be the existing authorizable for this info. A full sync runs only when
     * rep:lastsynced is missing or stale; any failure in it is logged and left for the next login.
     */
    public synchronized void updateUser(JackrabbitSession session, final ConnectUserInfo connectUserInfo, Authorizable user) throws RepositoryException {
        UserManager userManager = session.getUserManager();

        // Temporarily disable auto-save; it is restored in the finally block.
        boolean revertAutoSave = false;
        if (userManager.isAutoSave()) {
            try {
                userManager.autoSave(false);
                revertAutoSave = true;
            } catch (UnsupportedRepositoryOperationException ignore) {
            }
        }

        try {
            // getProperty returns null when the property is absent, which sends the user down the
            // full sync path.
            Value[] lastSynced = user.getProperty(LASTSYNCED_PROPERTY);
            if (lastSynced != null && lastSynced.length != 0) {
                logger.debug("Last synced: " + lastSynced[0].getDate());
            }
            // Example: last synced at 1,000,000 ms with cacheExpiration 300 gives 1,300,000, so
            // nothing is written until the clock passes that value.
            if (lastSynced != null && lastSynced.length != 0
                    && (lastSynced[0].getLong() + (cacheExpiration * 1000)) >= System.currentTimeMillis()) {
                logger.debug("Synced recently, just reading user principals from JCR for user: " + user.getID());

            } else {
                try {
                    logger.debug("Syncing user profile properties: " + connectUserInfo.getCrxUserId());
                    applyUserProfileProperties(session, connectUserInfo, user);
                    logger.debug("Syncing connect group memberships: " + connectUserInfo.getCrxUserId());
                    syncGroupMembership(session, connectUserInfo, user);
                    if (!userManager.isAutoSave()) {
                        session.save();
                    }
                } catch (Exception exception) {
                    // The exception is swallowed, so createOrUpdateUser still returns the info
                    // even when this sync failed.
                    logger.warn("Failed to sync information for user:" + connectUserInfo.getCrxUserId() + ", try next login",
                            exception);
                }
            }
        } finally {
            if (revertAutoSave) {
                userManager.autoSave(true);
            }
        }
    }

    /**
     * Writes the Connect name to profile/familyName and the locale to preferences/language, paths
     * relative to the user node, rewriting each only when the stored first value differs, then
     * stamps rep:lastsynced.
     */
    private void applyUserProfileProperties(JackrabbitSession session, final ConnectUserInfo connectUserInfo, Authorizable user) throws RepositoryException {
        ValueFactory valueFactory = session.getValueFactory();

        logger.debug("Syncing user profile for user: ", connectUserInfo.getName());
        Value nameValue = valueFactory.createValue(connectUserInfo.getName());
        // update family name
        if (user.hasProperty("profile/familyName")) {
            logger.debug("familyName property exists");
            Value storedNameValue = user.getProperty("profile/familyName")[0];
            if (!storedNameValue.equals(nameValue)) {
                logger.debug("familyName property differs, resetting");
                user.removeProperty("profile/familyName");
                user.setProperty("profile/familyName", nameValue);
            }
        } else {
            logger.debug("Setting user familyName property: ", connectUserInfo.getName());
            user.setProperty("profile/familyName", nameValue);
        }

        String language = connectUserInfo.getLanguage();
        // A missing Connect locale is stored as "en".
        if(null == language) {
            language = "en";
        }
        Value languageValue = valueFactory.createValue(language);
        // update language
        if (user.hasProperty("preferences/language")) {
            logger.debug("language property exists");
            Value storedLanguageValue = user.getProperty("preferences/language")[0];
            if (!storedLanguageValue.equals(languageValue)) {
                logger.debug("language property differs, resetting");
                user.removeProperty("preferences/language");
                user.setProperty("preferences/language", languageValue);
            }
        } else {
            logger.debug("Setting user language property: ", connectUserInfo.getName());
            user.setProperty("preferences/language", languageValue);
        }
        logger.debug("Setting user last synced property: ", connectUserInfo.getName());
        logger.debug("Setting user last synced property: ", connectUserInfo.getLanguage());

        // set last synctime
        setLastSynced(session, user);
    }

    /**
     * Collects every group id the user should belong to, adds those memberships, then removes the
     * user from each directly declared group whose principal name is not in the collected set.
     * Example: a user no longer in the Connect admins group is dropped from zone.account.admins.
     */
    private void syncGroupMembership(JackrabbitSession session, final ConnectUserInfo connectUserInfo, Authorizable userAuthorizable) throws RepositoryException {
        logger.debug("Syncing connect group memberships: " + connectUserInfo.getCrxUserId());
        Set<String> declaredGroups = new HashSet<String>();
        applyConnectGroupMembership(session, connectUserInfo, userAuthorizable, declaredGroups);
        applyAutoGroupMembership(session, userAuthorizable);
        // Auto groups are added to the set only after being applied, so their memberships survive
        // the removal loop.
        declaredGroups.addAll(this.autoGroupMembership);
        logger.debug("Removing extra group memberships for: " + connectUserInfo.getCrxUserId());
        // declaredMemberOf yields only direct memberships, so groups reached through nesting are
        // not touched.
        Iterator<Group> it = userAuthorizable.declaredMemberOf();
        while (it.hasNext()) {
            Group group = it.next();
            if (!declaredGroups.contains(group.getPrincipal().getName())) {
                logger.info("Removing extra membership of group: " + group.getPrincipal().getName());
                group.removeMember(userAuthorizable);
            }
        }
    }

    /**
     * hosted-admins and hosted-account-admins live at zone level, all other groups under the
     * account. Example: "admins", account 7, zone z1 gives adobeconnect/z1/7, while
     * "hosted-admins" gives adobeconnect/z1.
     */
    public static String getGroupIntermediatePath(final String groupName, final String accountId, final String zoneId) {
        String intermediatePath = null;
        if((!groupName.equals("hosted-admins")) && (!groupName.equals("hosted-account-admins"))) {
            intermediatePath = "adobeconnect/" + zoneId + "/" + accountId;
        } else {
            intermediatePath = "adobeconnect/" + zoneId;
        }
        return intermediatePath;
    }
    /**
     * Same zone-versus-account split as the path: "admins" becomes z1.7.admins and "hosted-admins"
     * becomes z1.hosted-admins.
     */
    public static String getFullGroupName(final String groupName, final String accountId, final String zoneId) {
        String groupNamePrefix = null;
        if((!groupName.equals("hosted-admins")) && (!groupName.equals("hosted-account-admins"))) {
            groupNamePrefix = zoneId + "." + accountId + ".";
        } else {
            groupNamePrefix = zoneId + ".";
        }
        return groupNamePrefix + groupName ;
    }
    /**
     * Applies group memberships based on connect admin membership, keeps track of which groups were declared.
     *
     * @param declaredGroups - receives the ids of the groups the user should be a member of
     */
    private void applyConnectGroupMembership(JackrabbitSession session, final ConnectUserInfo connectUserInfo,
            Authorizable userAuthorizable, Set<String> declaredGroups) throws RepositoryException {
        UserManager userManager = session.getUserManager();
        logger.debug("Count of connect groups: " + connectUserInfo.getGroupNames().length);

        // create the account groups at run-time
        createAccountGroupsRunTime(session, connectUserInfo);

        // Also set for groups that mapConnectUserGroups folded into event-admins, so seminar and
        // named webinar admins count as event managers.
        boolean isEventManager = false;
        for (String groupName : connectUserInfo.getGroupNames()) {
            if("event-admins".equals(groupName))
            {
                isEventManager = true;
            }
            String groupId = getFullGroupName(groupName, connectUserInfo.getAccountId(), connectUserInfo.getZoneId());
            logger.debug("Next connect group: " + groupId);
            Authorizable groupAuthorizable = userManager.getAuthorizable(groupId);
            // The id is recorded even when the group is missing from JCR, so the declared set
            // matches what Connect reported.
            declaredGroups.add(groupId);
            if (groupAuthorizable == null) {
                logger.info("Found membership to group: " + groupId + " which does not exist in JCR, skipping");
            } else {
                Group group = (Group) groupAuthorizable;
                if (group.isMember(userAuthorizable)) {
                    logger.debug("User: " + userAuthorizable.getID() + "is already member of group: " + group.getID());
                } else if (group.addMember(userAuthorizable)) {
                    logger.debug("Added membership of user: " + userAuthorizable.getID() + " to group: " + group.getID());
                } else {
                    logger.info("Could not add membership of user: " + userAuthorizable.getID() + " to group: " + group.getID());
                }
            }
        }
        // contributor is a plain, unqualified group id, shared across zones and accounts.
        if(connectUserInfo.isContributor()) {
            addToGroup(session, userAuthorizable, "contributor");
            declaredGroups.add("contributor");
        }
        // Saves regardless of the auto-save mode, so the memberships are persisted before the
        // private folder work that follows.
        session.save();

        // create private content Folder
        String accountId = connectUserInfo.getAccountId();

        // Example: zone z1 and account 7 give /content/adobeconnect/z1/7/en/events/email/private;
        // only the en locale tree is handled.
        final String privateEmailTemplatesFolderPath = MICROSITES_PATH + connectUserInfo.getZoneId() + "/" + accountId + "/en/events/email/private";
        final String privateEventTemplatesFolderPath = MICROSITES_PATH + connectUserInfo.getZoneId() + "/" + accountId + "/en/events/event/private";

        createOrUpdatePrivateFolder(session,privateEmailTemplatesFolderPath,userAuthorizable,connectUserInfo,isEventManager);
        createOrUpdatePrivateFolder(session,privateEventTemplatesFolderPath,userAuthorizable,connectUserInfo,isEventManager);
    }

    /**
     * Does nothing when the shared private folder is missing. Nodes and ACL entries made here are
     * not saved in this method; the caller's save persists them.
     */
    private void createOrUpdatePrivateFolder(JackrabbitSession session,String privateTemplatesFolderPath, Authorizable userAuthorizable, final ConnectUserInfo connectUserInfo, boolean isEventManager) throws RepositoryException {
        // First check if the templates folder exists, otherwise no need to do anything
        if (session.nodeExists(privateTemplatesFolderPath)) {

            Node privateTemplatesFolderNode = session.getNode(privateTemplatesFolderPath);
            Node userPrivateTemplatesFolderNode = null;
            // Only create the template folder if this user is an event manager. Otherwise, we still want to check if this node already exists
            if (privateTemplatesFolderNode.hasNode(connectUserInfo.getPrincipalId())) {
                userPrivateTemplatesFolderNode = privateTemplatesFolderNode.getNode(connectUserInfo.getPrincipalId());
            }
            final String userNodePath = USERS_PATH + "/" + connectUserInfo.getCrxIntermediatePath() + "/" + connectUserInfo.getCrxUserId();
            if (isEventManager) {
                if(userPrivateTemplatesFolderNode == null)
                {
                    logger.info("Creating user private template folders");
                    userPrivateTemplatesFolderNode = privateTemplatesFolderNode.addNode(connectUserInfo.getPrincipalId(), "cq:Page");
                    // The mixin lets the new page carry its own access control list for
                    // setPrivilege below.
                    userPrivateTemplatesFolderNode.addMixin("rep:AccessControllable");

                    // set content node
                    Node userPrivateTemplatesFolderContentNode = userPrivateTemplatesFolderNode.addNode("jcr:content", "cq:PageContent");
                    userPrivateTemplatesFolderContentNode.setProperty("jcr:title", connectUserInfo.getLogin());
                    userPrivateTemplatesFolderContentNode.setProperty("sling:resourceType", "connect/components/templatepage");
                }

                // The expanded name stands for jcr:all, granting the user every privilege on their
                // own folder.
                setPrivilege(session, userPrivateTemplatesFolderNode.getPath(), "{http://www.jcp.org/jcr/1.0}all", userAuthorizable, true);
            }
            // If not a manager but destination private folder exists, revoke all privileges from this user for this folder.
            else if(userPrivateTemplatesFolderNode != null)
                setPrivilege(session, userPrivateTemplatesFolderNode.getPath(), "{http://www.jcp.org/jcr/1.0}all", userAuthorizable, false);
        }
    }
    /**
     * Passes the privilege in the grant array or the deny array of replaceAccessControlEntry for
     * the authorizable's principal on the given path.
     */
    private void setPrivilege(JackrabbitSession session, String path, String privilegeName, Authorizable authorizable, boolean doGrant) throws RepositoryException{
        if(doGrant)
        {
            AccessControlUtil.replaceAccessControlEntry(session, path, authorizable.getPrincipal(), new String[]{privilegeName}, null, null, null);
        }
        else
        {
            AccessControlUtil.replaceAccessControlEntry(session, path, authorizable.getPrincipal(), null, new String[]{privilegeName}, null, null);
        }
    }

    /**
     * Groups are never given auto memberships; missing auto groups are skipped inside addToGroup.
     */
    protected void applyAutoGroupMembership(JackrabbitSession session, Authorizable userAuthorizable) throws RepositoryException {
        if (userAuthorizable.isGroup()) {
            return;
        }
        for (String groupId : this.autoGroupMembership) {
            addToGroup(session, userAuthorizable, groupId);
        }
    }

    private void addToGroup(JackrabbitSession session, Authorizable userAuthorizable,String groupId) throws RepositoryException {
        String userId = userAuthorizable.getID();
        UserManager userManager = session.getUserManager();
        Authorizable groupAuthorizable = userManager.getAuthorizable(groupId);
        // instanceof also covers a null lookup, so a missing id or an id that names a user is only
        // logged.
        if (groupAuthorizable instanceof Group) {
            Group group = (Group) groupAuthorizable;
            if (group.isMember(userAuthorizable)) {
                logger.debug("User: " + userAuthorizable.getID() + "is already member of group: " + group.getID());
            } else if (group.addMember(userAuthorizable)) {
                logger.debug("Added membership of user: " + userAuthorizable.getID() + " to group: " + group.getID());
            } else {
                logger.info("Could not add membership of user: " + userAuthorizable.getID() + " to group: " + group.getID());
            }
        } else {
            logger.debug("Could not add {} to group {}, group does not exist", userId, groupId);
        }
    }


    /**
     * A failure is only logged, which leaves an older or missing stamp and triggers another full
     * sync on the next login.
     */
    private void setLastSynced(JackrabbitSession session,Authorizable authorizable) {
        try {
            authorizable.setProperty(LASTSYNCED_PROPERTY, session.getValueFactory().createValue(Calendar.getInstance()));
        } catch (RepositoryException e) {
            logger.warn("setLastSynced: failed {}",e);
        }
    }


    /**
     * Synchronized on this manager, like createUser and updateUser.
     */
    private synchronized ConnectUserInfo getConnectUserInfoFromCache(String connectSessionId){
        if (connectSessionId != null && this.connectUserInfoCache.get(connectSessionId) != null) {
            logger.debug("Returning from cache for connect session");
            return (ConnectUserInfo) this.connectUserInfoCache.get(connectSessionId);
        }

        return null;
    }


    /**
     * Folds the six seminar, named vc and named webinar groups into event-admins; for example
     * "named-webinar-admins-100" returns "event-admins", and any other name comes back unchanged.
     */
    private String mapConnectUserGroups(String groupName){
        if ("seminar-admins".equals(groupName) || "named-vc-admins".equals(groupName) || "named-webinar-admins-25".equals(groupName) || "named-webinar-admins-100".equals(groupName) || "named-webinar-admins-500".equals(groupName) || "named-webinar-admins-1000".equals(groupName)) {
            groupName = "event-admins";
            return groupName;
        } else {
            return groupName;
        }
    }

    /**
     * Posts common-info with the session cookie and builds the info from the common, user and
     * account elements. A non-ok status returns null and leaves the cache alone; an ok reply with
     * no user removes the cache entry and returns null; a filled info is cached before being
     * returned.
     */
    private ConnectUserInfo getConnectUserInfo(String connectSessionId, String serverUrl,String zoneId) throws Exception {
        logger.debug("Got call to retrieve user using connect session id");

        ConnectUserInfo connectUserInfo = null;
        APISessionUser sessionUser = new APISessionUser(new ServerInfo("C1", serverUrl));

        sessionUser.setConnectSessionCookie(connectSessionId);
        Map<String, String[]> requestParameters = new HashMap<String, String[]>();
        requestParameters.put("get-primary-group-membership", new String[] { "true" });
        // Only these ids are asked about, so only they can appear as primary-group children in the
        // reply.
        requestParameters.put("group-id", new String[] { "event-admins", "event-super-admins", "admins",
                "hosted-admins", "hosted-account-admins",
                "seminar-admins", "named-vc-admins", "named-webinar-admins-25", "named-webinar-admins-100", "named-webinar-admins-500", "named-webinar-admins-1000" });

        Element resultsElement = sessionUser.apiPost(new APIRequest(APIName.COMMON_INFO, null, requestParameters)).getResponse();

        logger.debug("Response XML: " + new XMLOutputter().outputString(resultsElement));

        Element statusElement = resultsElement.getChild("status");
        if ("ok".equalsIgnoreCase(statusElement.getAttributeValue("code"))) {
            Element commonElement = resultsElement.getChild("common");
            Element userElement = commonElement.getChild("user");

            if (userElement != null) {
                Element accountElement = commonElement.getChild("account");
                connectUserInfo = new ConnectUserInfo();
                connectUserInfo.setAccountId(accountElement.getAttributeValue("account-id"));
                connectUserInfo.setLogin(userElement.getChildText("login"));
                connectUserInfo.setName(userElement.getChildText("name"));
                connectUserInfo.setPrincipalId(userElement.getAttributeValue("user-id"));
                // The locale may be absent, in which case applyUserProfileProperties stores "en".
                connectUserInfo.setLanguage(commonElement.getAttributeValue("locale"));
                connectUserInfo.setZoneId(zoneId);

                Element groupMembershipElement = resultsElement.getChild("primary-group-membership");
                for (Object groupElementObject : groupMembershipElement.getChildren()) {
                    Element groupElement = (Element) groupElementObject;
                    // Each child element is named by a group id and holds "true" when the user is
                    // in that group.
                    if ("true".equals(groupElement.getText())) {
                        String group = mapConnectUserGroups(groupElement.getName());
                        connectUserInfo.addGroupName(group);
                    }
                }
            } else { //assume cookie is invalid, clean up cache
                synchronized (connectSessionId) {
                    logger.info("no user info, connect cookie expired or invalid");
                    connectUserInfoCache.remove(connectSessionId);
                }
            }
        } else {
            logger.warn("common-info XML API Failed");
        }

        // Cached before any repository work; createOrUpdateUser removes the entry again if that
        // work fails.
        if(connectUserInfo != null){
            synchronized (connectSessionId) {
                connectUserInfoCache.put(connectSessionId, connectUserInfo);
            }
        }


        return connectUserInfo;
    }

    /**
     * Returns the cached info if present, without any repository work. Otherwise fetches from
     * Connect, then creates or updates the CRX user. Returns null when the fetch fails or any
     * repository step throws. Then, or when the new user is not there, the info is dropped from the
     * cache, so the next login tries again.
     */
    public ConnectUserInfo createOrUpdateUser(SlingRepository repository, String connectSessionId, String serverUrl,String zoneId) {
        Session session = null;

        ConnectUserInfo connectUserInfo = getConnectUserInfoFromCache(connectSessionId);
        if (connectUserInfo != null) {
            logger.debug("Got connectUserInfo from cache which means synced recently. Just returning userId");
            return connectUserInfo;
        }

        try {
            // Network or parsing failures are logged and leave the info null, so the method
            // returns null.
            connectUserInfo = getConnectUserInfo(connectSessionId, serverUrl,zoneId);
        } catch (Exception e) {
            logger.warn("Error fetching user information from connect", e);
        }

        if (connectUserInfo != null) {
            try {
                ResourceResolver serviceResolver = null;
                // Closing the resolver in the finally block also ends the session adapted from it.
                serviceResolver = ContentUtils.getServiceResourceResolver(this.resolverFactory);
                try {
                    session = serviceResolver.adaptTo(Session.class);

                    // The cast requires a Jackrabbit-backed repository; a ClassCastException is
                    // caught below like any other failure.
                    JackrabbitSession jSession = (JackrabbitSession) session;
                    UserManager jcrUserManager = jSession.getUserManager();
                    Authorizable user = jcrUserManager.getAuthorizable(connectUserInfo.getCrxUserId());
                    if (user == null) {
                        logger.info("Creating new user, id: " + connectUserInfo.getCrxUserId());
                        createUser(jSession, connectUserInfo);
                        user = jcrUserManager.getAuthorizable(connectUserInfo.getCrxUserId());
                        // createUser only logs its failures. A user it did not create is tried again
                        // at the next login, not taken from the cache.
                        if (user == null) {
                            connectUserInfoCache.remove(connectSessionId);
                        }
                    } else {
                        logger.debug("Found existing user for id: " + connectUserInfo.getCrxUserId());
                        updateUser(jSession, connectUserInfo, user);
                    }
                } finally {
                    if(null != serviceResolver) {
                        serviceResolver.close();
                    }
                }
                // Returned only when the repository steps did not throw, even if updateUser logged
                // a sync failure.
                return connectUserInfo;
            } catch (Exception e) {
                logger.warn("Error creating/updating user", e);
                connectUserInfoCache.remove(connectSessionId);
            }
        }

        return null;
    }

    /**
     * Makes sure the account's admins, event-super-admins and event-admins groups exist, creating
     * them when CreateOrUpdateMicrosite reports they are absent, then reapplies the microsite ACLs
     * on every call. Any exception, such as a missing microsite node or contributor group, is
     * logged at debug level and swallowed so user sync carries on.
     */
    private void  createAccountGroupsRunTime(JackrabbitSession session, final ConnectUserInfo connectUserInfo)
    {
        try {

            if(session == null)
            {
                return;
            }
            boolean isGroupsAlreadyCreated = false;
            // check whether the groups were already created
            if(CreateOrUpdateMicrosite.isGroupsAlreadyCreated(session, connectUserInfo.getZoneId(), connectUserInfo.getAccountId())) {
                isGroupsAlreadyCreated = true;
            }
            final String contentZonePath = MICROSITES_PATH +  connectUserInfo.getZoneId() + "/" + connectUserInfo.getAccountId();
            // getNode throws when the microsite node is absent, which ends this method through the
            // catch below.
            final Node micrositeNode = session.getNode(contentZonePath);

            // Look up the groups if they exist, otherwise create them.
            Group adminsGroup = null;
            Group eventAdminsGroup = null;
            Group eventHostsGroup = null;
            if(isGroupsAlreadyCreated) {
                // A looked-up group is null if it is absent, and the first getPrincipal call on it
                // then throws into the catch.
                adminsGroup = (Group) session.getUserManager().getAuthorizable(getFullGroupName("admins",connectUserInfo.getAccountId(),connectUserInfo.getZoneId()));
                eventAdminsGroup = (Group) session.getUserManager().getAuthorizable(getFullGroupName("event-super-admins",connectUserInfo.getAccountId(),connectUserInfo.getZoneId()));
                eventHostsGroup = (Group) session.getUserManager().getAuthorizable(getFullGroupName("event-admins",connectUserInfo.getAccountId(),connectUserInfo.getZoneId()));

            } else {
                adminsGroup = CreateOrUpdateMicrosite.createGroup("admins",  session, connectUserInfo.getAccountId(), connectUserInfo.getZoneId());
                eventAdminsGroup = CreateOrUpdateMicrosite.createGroup("event-super-admins", session, connectUserInfo.getAccountId(), connectUserInfo.getZoneId());
                eventHostsGroup = CreateOrUpdateMicrosite.createGroup("event-admins", session, connectUserInfo.getAccountId(), connectUserInfo.getZoneId());
            }

            final String micrositeNodePath = micrositeNode.getPath();

            // deny read access to the contributor group
            Group contributorGroup = (Group) session.getUserManager().getAuthorizable("contributor");
            // Denies contributor read on the account microsite, while the entries below grant both
            // admin groups jcr:all and event-admins read.
            AccessControlUtil.replaceAccessControlEntry(session, micrositeNode.getPath(), contributorGroup.getPrincipal(), null, new String[]{"{http://www.jcp.org/jcr/1.0}read"}, null, null);

            // add access for event super admins
            AccessControlUtil.replaceAccessControlEntry(session, micrositeNodePath, eventAdminsGroup.getPrincipal(), new String[]{"{http://www.jcp.org/jcr/1.0}all"}, null, null, null);

            // add access for admins
            AccessControlUtil.replaceAccessControlEntry(session, micrositeNodePath, adminsGroup.getPrincipal(), new String[]{"{http://www.jcp.org/jcr/1.0}all"}, null, null, null);

            // add read access for event admins
            AccessControlUtil.replaceAccessControlEntry(session, micrositeNodePath, eventHostsGroup.getPrincipal(), new String[]{"{http://www.jcp.org/jcr/1.0}read"}, null, null, null);

            // Saves the groups and ACL entries here, before the caller's own membership changes.
            session.save();
        } catch (Exception e) {
            logger.debug("Error in creating group runtime for accountId:" + connectUserInfo.getAccountId());
        }
    }
}
