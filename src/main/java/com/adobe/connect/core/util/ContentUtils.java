/*
 * Static helpers for servlets and components that work on JCR content. They copy and replicate
 * node trees and walk up ancestors to find a serverUrl or accountId. They also read per-zone
 * settings, build inline CSS style attributes from component properties, find event pages through
 * QueryBuilder searches and build their URLs, and pull a session cookie out of response headers.
 * Most methods use a Session passed in by the caller, while getServiceResourceResolver opens a
 * service resolver that the methods using it close themselves. Asynchronous replication builds a
 * ReplicationTask on the caller's thread, which opens the resolver and resolves the root node,
 * then runs the recursive replicateNode on a new thread and reports to a listener.
 */
package com.adobe.connect.core.util;

import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.models.impl.EventImpl;
import com.adobe.connect.core.servlets.ServiceRefCollections;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.day.cq.commons.jcr.JcrUtil;
import com.day.cq.replication.ReplicationActionType;
import com.day.cq.replication.Replicator;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.day.cq.wcm.api.Page;

import java.security.AccessControlException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFormatException;
import javax.servlet.http.HttpServletRequest;

import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.LoginException;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ValueMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentUtils {

  // Private static constants
  private static final String APPLICATION_PRIV_REPLICATION =
      "wcm/core/privileges/replicate";
  private static final String PRIVILEGES_FOLDER_NAME = "privileges";
  /**
   * Maps a page type key (landing, registration, login, speaker) to a page path relative to an
   * event's domain and URL path. Only buildCarouselEventPagePath reads it, and an unknown key puts
   * the text "null" into the built URL.
   */
  private static HashMap<String, String> connectPagesMap = new HashMap<String, String>();
  /**
   * Maps a page type key to the page file name that buildEventPagePath appends to a template
   * folder path. It also holds regconfirm, which connectPagesMap lacks.
   */
  private static HashMap<String, String> cqLinksMap = new HashMap<String, String>();
  // Create logger object
  private static Logger log = LoggerFactory
      .getLogger(ContentUtils.class);
  /**
   * Matches a whole string of one or more ASCII letters, digits or underscores; checkSpecialChar
   * reports anything that fails it.
   */
  public static String noSpecialCharsRegEX = "^[a-zA-Z0-9_]+$";
  // Public constants
  public static String EVENT_LANDING_NODE = "event_landing";
  public static String EVENT_REGISTRATION_NODE = "event_registration";
  public static String EVENT_SPEAKER_INFO_NODE = "speaker_info";

  /*
   * Initialize maps using constants
   */
  static {
    connectPagesMap.put("landing", "event/event_info.html");
    connectPagesMap.put("registration", "event/registration.html");
    connectPagesMap.put("login", "event/login.html");
    connectPagesMap.put("speaker", "event/speaker_info.html");
    
    cqLinksMap.put("landing", "event_landing.html");
    cqLinksMap.put("registration", "event_registration.html");
    cqLinksMap.put("login", "event_login.html");
    cqLinksMap.put("speaker", "speaker_info.html");
    cqLinksMap.put("regconfirm", "registration_confirm.html");
  }

  /**
   * Fetches the target parent and the source before the existence check, so a missing path fails
   * first and is reported as INTERNAL_ERROR. A name already taken under the parent gives
   * DUPLICATE_NAME, and on success the new copy is returned.
   */
  public static Node copyNode(String srcPath, String tgtParentPath,
      String newName, Session adminSession) throws ConnectServiceException
      {
    try {
      Node parent = adminSession.getNode(tgtParentPath);
      Node node = adminSession.getNode(srcPath);
      log.debug("copy node from" + srcPath + "to " + tgtParentPath);
      // Checking before the copy means an existing sibling with the new name is never overwritten
      // or duplicated.
      if(!adminSession.nodeExists(tgtParentPath + "/" + newName)){
        Node newnode = JcrUtil.copy(node, parent, newName);
        return newnode;
      }
      else{
        throw new ConnectServiceException(
            FailureCode.DUPLICATE_NAME, tgtParentPath + "/" + newName + " already exists!!");
      }
    } catch (Exception e) {
      log.error("error while copy node from " + srcPath + "to " + tgtParentPath);
      // The DUPLICATE_NAME exception thrown inside the try also lands here. It is rethrown
      // unchanged so its failure code survives, while any other exception is wrapped as
      // INTERNAL_ERROR.
      ConnectServiceException ex = null;
      if (e instanceof ConnectServiceException) {
        ex = (ConnectServiceException) e;
      } else
        ex = new ConnectServiceException(FailureCode.INTERNAL_ERROR, e);
      throw ex;
    }
  }
  
  /**
   * Returns true when a non-blank string holds any character outside letters, digits and
   * underscore: "ab-c" and " ab" give true, "ab_c" gives false. Null or blank input gives false.
   */
  public static boolean checkSpecialChar(String string){
    if(string == null || string.trim().length()==0){
      return false;
    }
    else if(!string.matches(noSpecialCharsRegEX)){
      return true;
    }
    else return false;
  }

  /**
   * Returns server that is assigned to the folder.
   *
   * @param node
   *          node under the folder
   * @return the server Url
   * @throws ConnectServiceException
   *           the Connect Service exception
   */
  public static String getConnectServer(Node node)
      throws ConnectServiceException {

    // Walks from the given node up through its ancestors and reads serverUrl from each one's
    // jcr:content child; the first non-empty value stops the walk. Asking the root for its parent
    // throws ItemNotFoundException, which ends the walk. If no ancestor had a value the result is
    // null, and if the only value met was empty it is an empty string.
    String connectServerUrl = null;
    try {
      do {
        if (node.hasNode("jcr:content")) {
          Node jcrContentNode = node.getNode("jcr:content");
          if (jcrContentNode.hasProperty("serverUrl")) {
            connectServerUrl = jcrContentNode.getProperty("serverUrl")
                .getString();
          }
          // An empty serverUrl does not stop the walk, so a higher ancestor's value can replace
          // it. For example, with /content/a/b empty and /content/a set, the value of /content/a
          // is returned.
          if (connectServerUrl != null && !connectServerUrl.isEmpty()) {
            break;
          }
        }

      } while ((node = node.getParent()) != null);
    } catch (ItemNotFoundException ex) {
      log.debug("serverUrl not found");
    } catch (Exception ex) {
      // By this point node may be an ancestor, so the message names the node where the walk
      // stopped.
      throw new ConnectServiceException(FailureCode.REPOSITORY_ERROR,
          "Error while figuring out Connect url for " + node);
    }
    return connectServerUrl;

  }
  /**
   * Reads serverUrl from the zone's jcr:content node through a service resolver, which the finally
   * block closes on every path. Unlike the Session overload, a missing node or property throws
   * instead of returning null.
   */
  public static String getConnectServer(ResourceResolverFactory resolverFactory , String zoneId) throws RepositoryException{
    ResourceResolver serviceResolver = null;
    try{
      serviceResolver = getServiceResourceResolver(resolverFactory);
      Session jcrSession = serviceResolver.adaptTo(Session.class);
      Node clusterPropertiesNode = jcrSession.getNode("/content/adobeconnect/" + zoneId + "/jcr:content");
      String connectServerUrl = clusterPropertiesNode.getProperty("serverUrl")
          .getString();
      return connectServerUrl;
    }
    finally{      
      if(null != serviceResolver){
        serviceResolver.close();      
      }
    }    
  }
  /**
   * Returns the first segment after /content/adobeconnect/ in the request URI; the lazy group
   * stops at the next slash, so /content/adobeconnect/z1/acc/p.html gives z1. The reserved
   * segments system, connect-action and connect-public-action give null. A URI without the prefix,
   * or with no slash after the segment, also gives null.
   */
  public static String getZoneID(HttpServletRequest request){
    String uri = request.getRequestURI();
    try{
      Pattern pattern = Pattern.compile("/content/adobeconnect/(.*?)/");
      Matcher matcher = pattern.matcher(uri);
      if (matcher.find() 
          && !(matcher.group(1).equals("system")
          || matcher.group(1).equals("connect-action")
          || matcher.group(1).equals("connect-public-action"))) {
        return matcher.group(1);
      }
      return null;
    }
    catch(Exception ex){
      log.error("Error in extracting the zone id");
      return null;
    }
  }
  /**
   * Uses the same prefix and the same reserved check on the first segment, but returns the second
   * segment, so /content/adobeconnect/z1/acc/p.html gives acc. A slash is needed after the second
   * segment, so /content/adobeconnect/z1/p.html gives null.
   */
  public static String getAccountID(HttpServletRequest request){
    String uri = request.getRequestURI();
    try{
      Pattern pattern = Pattern.compile("/content/adobeconnect/(.*?)/(.*?)/");
      Matcher matcher = pattern.matcher(uri);
      if (matcher.find() 
          && !(matcher.group(1).equals("system")
          || matcher.group(1).equals("connect-action")
          || matcher.group(1).equals("connect-public-action"))) {
        return matcher.group(2);
      }
      return null;
    }
    catch(Exception ex){
      log.error("Error in extracting the zone id");
      return null;
    }
  }
  /**
   * Returns Connect server url
   * @param jcrSession
   *          jcr session
   * @param zoneId
   *          the zone id
   * @return the server Url
   * @throws RepositoryException
   * @throws PathNotFoundException 
   * @throws ValueFormatException 
   */
  public static String getConnectServer(Session jcrSession,
      String zoneId) throws ValueFormatException, PathNotFoundException, 
      RepositoryException {
    // A missing zone node throws PathNotFoundException to the caller; only a missing serverUrl on
    // an existing node returns null.
    Node clusterPropertiesNode = jcrSession.getNode("/content/adobeconnect/" + zoneId + "/jcr:content");
    if(clusterPropertiesNode != null && clusterPropertiesNode.hasProperty("serverUrl")){
      return clusterPropertiesNode.getProperty("serverUrl").getString();
    }
      return null;
  }
  
  /**
   * Sorts currentVersion against two versions stored on the integration info node using
   * TextUtils.compareVersions. A negative compare against the minimum gives no-support, a negative
   * compare against the fully supported version gives limited-support, and otherwise the result is
   * full-support. Null or empty input gives unknown-support.
   */
  public static String getConnectVersionSupport(Session jcrSession,
      String currentVersion) throws ConnectServiceException {
    try {
      // The stored versions are read before currentVersion is checked, so a missing node or
      // property returns null even when the input is empty.
      Node integrationPropertiesNode = jcrSession.getNode("/content/adobeconnect/integrationinfo/integrationinfo");
      String minimumSupportedVersion = integrationPropertiesNode.getProperty("minimumSupportedConnectVersion").getString();
      String completelySupportedVersion = integrationPropertiesNode.getProperty("completelySupportedConnectVersion").getString();
      if (currentVersion == null || currentVersion.isEmpty())
        return "unknown-support";

      if (TextUtils.compareVersions(currentVersion, minimumSupportedVersion) < 0)
        return "no-support";

      if (TextUtils.compareVersions(currentVersion, completelySupportedVersion) < 0)
        return "limited-support";

      return "full-support";
      
    } 
    catch (RepositoryException ex) {
      // A repository failure returns null, an outcome apart from the four labels.
      return null;
    }
  }


  /**
   * Returns account Id that is assigned to the folder.
   * @param node
   *          node under the folder
   * @return the accountId
   * @throws ConnectServiceException
   *           the Connect Service exception
   */
  public static String getConnectAccountId(Node node)
      throws ConnectServiceException {
    // Walks up from the node and stops at the first ancestor that has an account_properties child
    // with an accountId property. Unlike the serverUrl walk, an empty accountId also stops it.
    // Reaching the root ends the walk through ItemNotFoundException, and the result is then null.
    String accountId = null;
    try {
      do {
        if (node.hasNode("account_properties")) {
          Node acountPropertiesNode = node.getNode("account_properties");
          if (acountPropertiesNode.hasProperty("accountId")) {
            accountId = acountPropertiesNode.getProperty("accountId")
                .getString();
            break;
          }
        }
      } while ((node = node.getParent()) != null);
    } catch (ItemNotFoundException ex) {
      log.debug("account_properties node not found");
    } catch (Exception ex) {
      throw new ConnectServiceException(FailureCode.REPOSITORY_ERROR,
          "Error while figuring out Account Id for " + node);
    }
    return accountId;
  }

  public static String getCSSStyle(ValueMap properties, String constituent)
  throws Exception {
    // Reads properties named constituent plus a suffix: constituent "title" reads titleFontSize,
    // titleFontUnit, titleFontColor and so on. Empty values are skipped. For example,
    // titleFontSize 14, titleFontUnit px and titleFontColor ff0000 give style=" font-size: 14px;
    // color: #ff0000; ".
    String cssStyle = "";
    String disableFontProperties = getDefaultDisableFontProperties(properties);

    // getDefaultDisableFontProperties always returns "custom", so this branch always runs. With
    // nothing set the result is style="" rather than an empty string.
    if ("custom".equalsIgnoreCase(disableFontProperties)) {
      String fontSize = properties.get(constituent+"FontSize", "").toString();
      // The unit is used only together with a size, so a unit stored without a size is dropped.
      String fontUnit = properties.get(constituent+"FontUnit", "").toString();
      if (fontSize.length() > 0) {
        cssStyle += " font-size: " + fontSize + fontUnit + "; ";
      }
      String fontColor = properties.get(constituent+"FontColor", "").toString();
      if (fontColor.length() > 0) {
        // Colors are stored without the hash sign, which is added here.
        cssStyle += " color: #" + fontColor + "; ";
      }
      String fontFamily = properties.get(constituent+"FontFamily", "").toString();
      if (fontFamily.length() > 0) {
        cssStyle += " font-family: " + fontFamily + "; ";
      }
      String fontStyle = properties.get(constituent+"FontStyle", "").toString();
      if (fontStyle.length() > 0) {
        cssStyle += " font-style: " + fontStyle + "; ";
      }
      String textDecoration = properties.get(constituent+"TextDecoration", "").toString();
      if (textDecoration.length() > 0) {
        cssStyle += " text-decoration: " + textDecoration + "; ";
      }
      String fontWeight = properties.get(constituent+"FontWeight", "").toString();
      if (fontWeight.length() > 0) {
        cssStyle += " font-weight: " + fontWeight + "; ";
      }

      cssStyle = "style=\"" + cssStyle + "\"";
    }

    return cssStyle;
  }
  
  public static String getCSSStyleFillAndBorder(ValueMap properties,
      String constituent) throws Exception {
    // Builds border and background declarations from properties prefixed with constituent. It
    // returns an empty string when none apply, or the attribute padded with spaces on both sides.
    StringBuilder cssStyle = new StringBuilder();
    // Border style, width and color
    String borderStyle = properties.get(constituent + "BorderStyle", "").toString();
    String borderWidth = properties.get(constituent + "BorderWidth", "").toString();
    String borderColor = properties.get(constituent + "BorderColor", "").toString();
    // "none" clears style, width and color so no border declaration is written at all; "hidden"
    // keeps style and width but drops the color.
    if (borderStyle.equals("none")) {
      borderColor = "";
      borderWidth = "";
      borderStyle = "";
    } else if (borderStyle.equals("hidden")) {
      borderColor = "";
    }
  
    if (borderStyle.length() > 0) {
      cssStyle.append(" border-style: ");
      cssStyle.append(borderStyle);
      cssStyle.append("; ");
    }
    if (borderWidth.length() > 0) {
      cssStyle.append(" border-width: ");
      cssStyle.append(borderWidth);
      // Width is stored as a bare number and px is appended, so 2 gives border-width: 2px.
      cssStyle.append("px; ");
    }
    if (borderColor.length() > 0) {
      cssStyle.append(" border-color: #");
      cssStyle.append(borderColor);
      cssStyle.append("; ");
    }
    
    // Fill color
    String fillColor = properties.get(constituent + "FillColor", "").toString();
    String fillStyle = properties.get(constituent + "FillStyle", "").toString();
    // A transparent fill style takes priority over any stored fill color.
    if ("transparent".equals(fillStyle)) {
      cssStyle.append(" background-color: transparent;");
    } else if (fillColor.length() > 0) {
      cssStyle.append(" background-color: #");
      cssStyle.append(fillColor);
      cssStyle.append("; ");
    }
  
    // For example, BorderStyle solid, BorderWidth 1 and BorderColor 000000 give ' style="
    // border-style: solid;  border-width: 1px;  border-color: #000000; " '.
    if (cssStyle.length() > 0) {
      return (" style=\"" + cssStyle.toString() + "\" ");
    } else {
      return "";
    }
  }
  

  /**
   * Gets the css style.
   *
   * @param properties            properties
   * @return the css style
   * @throws Exception            exception
   */
  public static String getCSSStyle(ValueMap properties)
      throws Exception {
    // Unlike the constituent overload, this reads unprefixed keys plus backgroundColor and
    // padding, and leaves the CSS text to ConnectUtil.getFontPropertiesCSS. Its result has no
    // surrounding spaces.
    String style = "";
    String disableFontProperties = getDefaultDisableFontProperties(properties);
    if ("custom".equalsIgnoreCase(disableFontProperties)) {
      // Only non-empty values add a declaration. Font size is joined with its unit, such as 12 and
      // px giving "font-size: 12px;".
      style = "style=\"" + ConnectUtil.getFontPropertiesCSS(properties.get("fontColor", String.class),
          properties.get("fontSize", String.class), properties.get("fontUnit", String.class),
          properties.get("fontStyle", String.class), properties.get("fontWeight", String.class),
          properties.get("fontFamily", String.class), properties.get("textDecoration", String.class),
          properties.get("backgroundColor", String.class), null, properties.get("padding", String.class)) + "\"";
    }

    return style;
  }

  /**
   * Gets the java cq authorizable.
   *
   * @param userManager the userManager
   * @param authorizableId the authorizable id
   * @param session the session
   * @return the authorizable
   * @throws RepositoryException the repository exception
   */
  private static Authorizable getCQAuthorizable(UserManager userManager,
      String authorizableId , Session session) throws RepositoryException {
    // A RepositoryException is logged as a warning and becomes null, so a failed lookup and an
    // unknown id look the same to the caller.
    try {
      return userManager.getAuthorizable(authorizableId);
    } catch (RepositoryException e) {
      log.warn(e.getMessage());
    }
    return null;
  }

  /**
   * Node replication
   *
   * @param replicator the replicator
   * @param adminSession the admin session
   * @param srcNode the node
   * @throws Exception the exception
   */
  public static void replicateNode(Replicator replicator, Session adminSession, Node srcNode) throws Exception {
    // Activates this node before recursing into its children, so the subtree goes out depth-first
    // with each parent ahead of its children. The first failure stops the walk by throwing, and
    // nodes already activated stay activated.
    replicator.replicate(adminSession, ReplicationActionType.ACTIVATE, srcNode.getPath());
    
    for (NodeIterator childNodes = srcNode.getNodes(); childNodes.hasNext();) {
      Node childNode = childNodes.nextNode();
      String childNodePrimaryType = childNode.getProperty("jcr:primaryType").getValue().getString();
      // A child of type rep:ACL is skipped together with everything below it.
      if (!"rep:ACL".equals(childNodePrimaryType)) {
        replicateNode(replicator, adminSession, childNode);
      }
    }
  }

  // Public methods
  /**
   * Replicate a node and its children without using workflows.
   *
   * @param replicator
   *          the replicator
   * @param adminSession
   *          the admin session
   * @param path
   *          the path of the node
   * @throws Exception
   *           the exception
   */
  public static void replicateNode(Replicator replicator, Session adminSession, String path) throws Exception {
    // A missing path throws PathNotFoundException before anything is replicated.
    Node node = adminSession.getNode(path);
    replicateNode(replicator, adminSession, node);
  }
  
  /**
   * Interface for getting callback on completion of node replication - onError and onComplete.
   */
  public interface ReplicationListener {
    void onError();
    void onComplete() throws Exception;
  }
  
  /**
   * Task for replicating nodes.
   */
  public static class ReplicationTask implements Runnable {
    /**
     * The session and root node come from the service resolver opened in the constructor. The task
     * owns that resolver and closes it when run ends or when the constructor fails, so one task
     * can run only once.
     */
    private Node rootNode = null;
    private final ReplicationListener replicationListener;
    private final Replicator replicator;
    private Session session = null;
    private ResourceResolver serviceResolver = null;
    public ReplicationTask(ReplicationListener replicationListener,
        Replicator replicator, String path, ResourceResolverFactory resolverFactory)
        throws Exception{
      this.replicationListener = replicationListener;
      this.replicator = replicator;
      // Setup runs on the caller's thread, so a bad path fails before any thread is started.
      try {
        serviceResolver = getServiceResourceResolver(resolverFactory);
        session = serviceResolver.adaptTo(Session.class);
        rootNode = session.getNode(path);
      } catch (RepositoryException e) {
        // Closes the resolver, tells the listener and rethrows, so the caller sees the failure and
        // gets no task.
        if(serviceResolver != null){
          serviceResolver.close();
        }
        log.error(e.getMessage(), e);
        if (replicationListener != null) {
          replicationListener.onError();
        }
        throw e;
      }
    }
    @Override
    public void run(){
      try {
        ContentUtils.replicateNode(replicator, session, rootNode);
        if (replicationListener != null) {
          replicationListener.onComplete();
        }
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        if (replicationListener != null) {
          replicationListener.onError();
        }
      }
      finally{
        // Closing in finally releases the service session whether replication succeeded or failed.
        if(serviceResolver != null){
          serviceResolver.close();
        }
      }
    }
  }
  
  /**
   * Initiates replication of a node and its children in an asynchronous way using a worker thread.
   * The onComplete or onError method of the provided ReplicationListener instance is called after
   * the replication finishes.
   */
  public static void replicateNodeAsync(Replicator replicator, 
          String path,
          ReplicationListener replicationListener,
          ResourceResolverFactory resolverFactory)throws Exception {
    // Building the task here means setup errors reach the caller. Replication then runs on a new,
    // unpooled thread, and this method returns without waiting for it.
    ReplicationTask replicationTask = new ReplicationTask(replicationListener, 
        replicator, path, resolverFactory);
    new Thread(replicationTask).start();    
  }

  /**
   * Returns the linked Connect account id.
   *
   * @param jcrSession            jcr session
   * @return                      the account id if found else null
   */
  public static String getLinkedConnectAccountId(Session jcrSession) {
    try {
      // A missing node throws PathNotFoundException, which is caught and logged, so the method
      // returns null for every failure.
      Node connectInfo = jcrSession.getNode(Constants.CONNECTINFO_NODE_PATH);
      if (connectInfo != null && connectInfo.hasProperty("accountId")) {
        return connectInfo.getProperty("accountId").getString();
      }
      return null;
    } catch (RepositoryException ex) {
      log.warn("Unable to find linked Connect account Id", ex);
      return null;
    }
  }
  
  /**
   * Get the nearest parent of the specified resource type. The parent of the currentNode is searched up till
   * the endAtNodeType is found.
   *
   * @param currentNode the current node; this is starting point of search
   * @param resourceType the resource type to look for
   * @param endAtPrimaryType the primary node type of the node at which search is terminated
   * @return the Node or null
   */
  public static Node getParentOfType(final Node currentNode, 
          final String resourceType, 
          final String endAtPrimaryType) {
    // Walks up from currentNode, the node itself included. It stops at the first node whose
    // sling:resourceType equals resourceType, or at the first node whose primary type equals
    // endAtPrimaryType, and returns it. With a null resourceType only the type test runs, which is
    // how the event methods find the enclosing cq:Page. Any exception gives null; this includes a
    // missing sling:resourceType when resourceType is set, and asking the root for its parent.
    Node parent = currentNode;
    try {
      while (parent != null && !endAtPrimaryType.equals(parent.getPrimaryNodeType().getName())) {
          if (resourceType != null && resourceType.equals(parent.getProperty("sling:resourceType").getString())) {
            break;
          }
          parent = parent.getParent();
      }
    } catch (Exception ex) {
      return null;
    }
    return parent;
  }

  /**
   * Executes a query using Query builder.
   *
   * @param map the map of query parameters
   * @param session the JCR session
   * @return A SearchResult object
   */
  public static SearchResult doQueryBuilder(Map<String, String> map, Session session){
    // Takes the QueryBuilder from the ServiceRefCollections singleton; the session decides which
    // nodes the search can see.
    ServiceRefCollections serviceRefCollection = ServiceRefCollections.getObject();
    Query query = serviceRefCollection.builder.createQuery(PredicateGroup.create(map), session);  
      SearchResult result = query.getResult();      
      return result;
  }
  
  /**
   * Executes a query using Query builder.
   *
   * @param builder the query builder
   * @param map the map of query parameters
   * @param session the JCR session
   * @return A SearchResult object
   */
  public static SearchResult doQueryBuilder(QueryBuilder builder, Map<String, String> map, Session session){
    Query query = builder.createQuery(PredicateGroup.create(map), session);  
      SearchResult result = query.getResult();      
      return result;
  }  
  
  public static Map<String, Node> getEventNode(String eventId, String containerComponentName, Session session) throws RepositoryException{    
    // Searches /content for components of the given type whose sco equals eventId and that have at
    // least one of landing, registration, login or speaker set to "true". Results come newest
    // lastModified first. It returns a map from each page type to the newest node flagged for it.
    // A hit can fill several keys: with a newer hit A flagged landing and login and an older hit B
    // flagged landing and speaker, landing and login map to A and speaker maps to B.
    Map<String, String> map = new HashMap<String, String>();
    map.put("p.limit", "0");
    map.put("path", "/content");
    map.put("1_property", "sling:resourceType");
    map.put("1_property.value", "connect/components/" + containerComponentName);
    map.put("2_property", "sco");
    map.put("2_property.value",eventId);
    map.put("3_group.3_property", "landing");
    map.put("3_group.3_property.value","true");
    map.put("3_group.4_property", "registration");
    map.put("3_group.4_property.value","true");
    map.put("3_group.5_property", "login");
    map.put("3_group.5_property.value","true");
    map.put("3_group.6_property", "speaker");
    map.put("3_group.6_property.value","true");
    map.put("3_group.p.or","true");
    // Selective hits bring back only the listed properties, which are the ones the containsKey
    // tests below read.
    map.put("p.hits", "selective");
    map.put("p.properties", "login%20registration%20speaker%20landing%20jcr:path");
    map.put("orderby", "@jcr:lastModified");
    map.put("orderby.sort", "desc");
    Map<String, Node> eventNodes = new HashMap<String, Node>();
    SearchResult searchResult = doQueryBuilder(map, session);
    List<Hit> hits = searchResult.getHits();
    if(hits.size()>0){
      for(Hit hit : hits){
        // The loop stops early once all four page types are filled; otherwise the partly filled
        // map is returned after the last hit.
        if(4 == eventNodes.keySet().size()){
          return eventNodes;
        }
        ValueMap properties = hit.getProperties();
        Node eventNode = hit.getNode();
        // A key already set is kept, and because hits come newest first the newest node wins.
        if(properties.containsKey("landing") && !eventNodes.containsKey("landing")){
          eventNodes.put("landing", eventNode);
        } if(properties.containsKey("registration") && !eventNodes.containsKey("registration")){
          eventNodes.put("registration", eventNode);
        } if(properties.containsKey("login") && !eventNodes.containsKey("login")){
          eventNodes.put("login", eventNode);
        } if(properties.containsKey("speaker") && !eventNodes.containsKey("speaker")){
          eventNodes.put("speaker", eventNode);
        }        
      }
      return eventNodes;
    }
    else
      return eventNodes;
  }
  
  public static Map<String, Node> getEventPage(String eventId, String containerComponentName, Session session) throws RepositoryException {
    Map<String, Node> eventNodes = getEventNode(eventId, containerComponentName, session);
      for(String pageType : eventNodes.keySet()){
        Node node = eventNodes.get(pageType);
        // Replaces each node with its enclosing page, or with null when getParentOfType fails.
        // Replacing the value of a key that already exists is not a structural change, so
        // iterating keySet while doing it is allowed.
        eventNodes.put(pageType, getParentOfType(node, null, "cq:Page"));
      }
      return eventNodes;
  }
  
  public static Node getEventNode(String pageType, String eventId, String containerComponentName, Session session) throws RepositoryException{
    
    // Single-type variant: returns the newest node of the component type whose sco equals eventId
    // and whose pageType property is "true", or null when none match.
    Map<String, String> map = new HashMap<String, String>();
    map.put("p.limit", "0");
    map.put("path", "/content");
    map.put("1_property", "sling:resourceType");
    map.put("1_property.value", "connect/components/" + containerComponentName);
    map.put("2_property", "sco");
    map.put("2_property.value",eventId);
    map.put("3_property", pageType);
    map.put("3_property.value","true");
    map.put("orderby", "@jcr:lastModified");
    map.put("orderby.sort", "desc");
    Node eventNode = null;
    SearchResult searchResult = doQueryBuilder(map, session);
    List<Hit> hits = searchResult.getHits();
    if(hits.iterator().hasNext()){
        eventNode = hits.iterator().next().getNode();
      return eventNode;
    }
    else
      return null;
  }
  
  public static Node getEventPage(String pageType,String eventId, String containerComponentName, Session session) throws RepositoryException{
    Node eventNode = getEventNode(pageType, eventId, containerComponentName, session);
    if(null != eventNode ){
      // Can still be null when no cq:Page encloses the node or the walk fails.
      return getParentOfType(eventNode, null, "cq:Page");
    }
    else{
      return null;
    }
  }
  
  public static String getEventPagePath(String pageType,String eventId, String containerComponentName, Session session, String campaignId, String preview) {
    // On success the page path gets .html, then ?campaign-id= when campaignId is not null, then
    // preview through TextUtils.appendToUrl. For example, /content/x/ev becomes
    // /content/x/ev.html?campaign-id=c1. A missing page or a repository error returns this error
    // page path.
    String errorRedirectPath = "/content/adobeconnect/system/error.html?error=event-page-not-found";
    try {
      Node pageNode = getEventPage(pageType, eventId, containerComponentName, session);
      if (null == pageNode) {
        return errorRedirectPath;
      }
      String pagePath = pageNode.getPath();
      pagePath = (pagePath.endsWith("/") ? pagePath.substring(0,pagePath.length()-2) : pagePath) + ".html" + (null != campaignId ? ("?campaign-id="+campaignId) : "");
      pagePath = TextUtils.appendToUrl(pagePath, "preview", preview);     
      return pagePath;      
    } catch (RepositoryException ex) {
      return errorRedirectPath;
    }
  }

  /**
   * Builds event page path from event properties and page template properties.
   *
   * @param event the event
   * @return the event page path
   */
  public static String buildEventPagePath(String pageType, EventImpl event,
      String templatePath, Session session, String campaignId, String preview , Page currentPage) {
    String pagePath = "#";
    String scoId = null;
  
    
    if (null != event) {
      scoId = event.getScoId();
    }
      String pageSubPath;
  
      // A templatePath that is passed in wins. Otherwise the path starts from the event's template
      // path, and system template paths are used as they are. Any other path gets /accountId in
      // front, then /content/adobeconnect/zoneId for responsive events or /content/connect/c1 for
      // the rest. For example, template tpl/ev with account 7 in zone z1, responsive, gives
      // /content/adobeconnect/z1/7/tpl/ev/event_landing.html for landing.
      if (templatePath != null) {
        pageSubPath = templatePath;
      } else {
        // Build event page path
        pageSubPath = "/" + event.getEventTemplatePath();
        if (!pageSubPath.startsWith("/content/adobeconnect/system/templates") 
            && !pageSubPath.startsWith("/content/connect/system/templates")) {
          pageSubPath = "/" + event.getAccountId() + pageSubPath;
          pageSubPath = event.isResponsive() ? "/content/adobeconnect/" + event.getZoneId() + pageSubPath : "/content/connect/c1" + pageSubPath;
        }
      }
  
      // A slash is added only when missing, so the file name from cqLinksMap always follows a
      // single separator.
      pageSubPath = pageSubPath.endsWith("/") ? pageSubPath : pageSubPath + "/";
      pagePath = pageSubPath + cqLinksMap.get(pageType);
      // The sco-id, campaign-id and preview parameters are appended in that order.
      pagePath =
          TextUtils.appendToUrl(pagePath, "sco-id", scoId);
      pagePath = TextUtils.appendToUrl(pagePath, "campaign-id",
          campaignId);
      pagePath = TextUtils.appendToUrl(pagePath, "preview", preview);
    return pagePath;
  }
  
  /**
   * Builds event page path on the Connect server from event properties.
   *
   * @param event the event
   * @return the event page path
   */
  public static String buildCarouselEventPagePath(String pageType, EventImpl event,
      String templatePath, Session session, 
      String campaignId, String preview , boolean buildLinkUsingConnectServer , Page currentPage) {
    String pagePath = "#";
    String scoId = null;
  
    
    if (null != event) {
      scoId = event.getScoId();
    }
        // The link points at the event's own domain: domain name plus URL path plus the
        // connectPagesMap entry, so registration appends event/registration.html, followed by the
        // same three query parameters.
        pagePath = event.getDomainName()+ event.getUrlPath() + connectPagesMap.get(pageType);          
        pagePath =
            TextUtils.appendToUrl(pagePath, "sco-id", scoId);
        pagePath = TextUtils.appendToUrl(pagePath, "campaign-id",
            campaignId);
        pagePath = TextUtils.appendToUrl(pagePath, "preview", preview);
    return pagePath;
  }
  
  /**
   * Returns default value for disableFontProperties
   *
   * @param properties the properties ValueMap
   * @return the default value for disableFontProperties
   */
  public static String getDefaultDisableFontProperties(ValueMap properties) {
    // Always "custom", whatever the properties hold, which makes the font branches of both
    // getCSSStyle methods unconditional.
    String disableFontProperties = "custom";
    return disableFontProperties;
  } 
  
  /**
   * Returns whether the session has the given permission on the node.
   * @param session
   * @param nodePath
   * @param permission
   * @return true if has permission
   */
  public static boolean hasPermission(Session session, String nodePath, String permission){
    // Starts as true and becomes false when checkPermission throws. A denial and any other
    // repository failure, such as an invalid path, both count as no permission.
    boolean hasPermission = true;
    try{
      session.checkPermission(nodePath, permission);
    }
    catch(AccessControlException ace){
        hasPermission = false;
    } catch (RepositoryException e) {
      hasPermission = false;
    }
    return hasPermission;
  }
  
  /**
   * Get breeze cookie information from http set-cookie header.
   * @param result Http response object.
   * @return breeze session cookie value.
   */
  public static String getCookie(APIResult result) {
    // A null result gives null; otherwise the Set-Cookie header values of the API result are
    // searched for BREEZESESSION.
    return (null == result) ? null : getCookie(result.getHeader("Set-Cookie"));
  }
  
  public static String getCookie(List<String> cookieHeaderArr) {
    return getCookie(cookieHeaderArr, "BREEZESESSION");
  }

  public static String getCookie(List<String> cookieHeaderArr, String cookieName) {
    // Splits each header on semicolons and the first field on "=", and accepts it only with
    // exactly two parts and a case-sensitive name match. For example, "BREEZESESSION=abc; Path=/"
    // gives abc. A value containing "=" has too many parts, and "NAME=" splits to one part, so
    // both are skipped. The first match wins, and if nothing matches the result is null.
    if (cookieHeaderArr != null) {
      for (String cookieHeader : cookieHeaderArr) {
        if (null != cookieHeader) {
          // set-cookie:"BREEZESESSION=<session>; Path=/; Secure; HttpOnly; ..."
          String[] fields = cookieHeader.split(";\\s*");
          String[] cookie = fields[0].split("=");
          if (cookie.length == 2 && cookieName.equals(cookie[0])) {
            return cookie[1];
          }
        }
      }
    }
    return null;    
  }
  
  public static ResourceResolver getServiceResourceResolver(final ResourceResolverFactory resolverFactory) {
    Map<String, Object> param = new HashMap<String, Object>();
    // Logs in as the service user mapped to this subservice name. A LoginException is logged and
    // null is returned instead of thrown, and a caller that gets a resolver owns it and must close
    // it.
    param.put(ResourceResolverFactory.SUBSERVICE, "adobeconnect-system-user-services"); 
    ResourceResolver resolver = null;
    try {
      resolver = resolverFactory.getServiceResourceResolver(param);
    } catch (LoginException e) {
      log.error("LoginException", e);
    }
    return resolver;
  }
}
