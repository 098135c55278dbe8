/*
 * Base for component models that derives per-request state shared by subclasses. initModel reads
 * resource properties, WCM mode and run mode, builds an I18n from the chosen language, then
 * resolves zone id, account id, session id, the API provider, server URL, sco id and JCR session.
 * Subclasses must call initModel before reading the protected fields or getters, which stay null
 * until then.
 */
package com.adobe.connect.core.models.impl;

import com.adobe.connect.core.servlets.APIProvider;
import com.adobe.connect.core.servlets.ConnectService;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.i18n.I18n;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMMode;
import com.day.cq.wcm.api.components.Component;
import com.day.cq.wcm.api.components.ComponentContext;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.models.annotations.Default;
import org.apache.sling.models.annotations.injectorspecific.InjectionStrategy;
import org.apache.sling.models.annotations.injectorspecific.OSGiService;
import org.apache.sling.models.annotations.injectorspecific.ScriptVariable;
import org.apache.sling.models.annotations.injectorspecific.Self;
import org.apache.sling.models.annotations.injectorspecific.SlingObject;
import org.apache.sling.models.annotations.injectorspecific.ValueMapValue;
import org.apache.sling.settings.SlingSettingsService;
import org.jetbrains.annotations.Nullable;

/**
 * AbstractConnectComponentImpl provides the functionalities that are common to all Adobe Connect components
 */
public abstract class AbstractConnectComponentImpl {

    private static final Pattern SCO_ID_REG_EX_PATTERN = Pattern
        .compile(".*[?&]sco-id=(\\d+).*");

    @Self
    protected SlingHttpServletRequest request;

    @SlingObject
    protected Resource currentResource;
    
    @SlingObject
    protected ResourceResolver currentResolver;

    @OSGiService
    protected ConnectService connectService;
    
    @OSGiService
    protected SlingSettingsService slingSettingsService;
    
    /**
     * Optional script variables are left null when the model is adapted outside a script context.
     */
    @ScriptVariable(injectionStrategy = InjectionStrategy.OPTIONAL)
    @Nullable
    protected Component component;

    /**
     * Falls back to "No resourceType" when the resource has no sling:resourceType property.
     */
    @ValueMapValue(name = "sling:resourceType", injectionStrategy = InjectionStrategy.OPTIONAL)
    @Default(values = "No resourceType")
    protected String resourceType;

    @ScriptVariable(injectionStrategy = InjectionStrategy.OPTIONAL)
    @Nullable
    protected ComponentContext componentContext;
    
    @ScriptVariable(injectionStrategy = InjectionStrategy.OPTIONAL)
    @Nullable
    protected Page currentPage;
    
    protected String zoneId;
    
    protected String accountId;
    
    protected String serverUrl;
        
    protected  ValueMap properties;
    
    protected String scoId;

    protected WCMMode wcmMode;

    protected I18n i18n;
    
    protected APIProvider apiProvider;
    
    protected Node currentNode;
    
    protected Session session;
    
    /**
     * Null until initModel runs.
     */
    protected Boolean isAuthor;
    
    protected Page getCurrentPage() {
        return currentPage;
    }
    
    protected void setCurrentPage(Page currentPage) {
    	this.currentPage = currentPage;
    }
    
    public String getZoneId() {
        return zoneId;
    }

    public String getAccountId() {
        return accountId;
    }
    
    public String getServerUrl() {
        return serverUrl;
    }

    public ValueMap getProperties() {
        return properties;
    }

    public WCMMode getWCMMode() {
        return wcmMode;
    }

    public I18n getI18n() {
        return i18n;
    }

    public void initModel() {
      properties = currentResource.getValueMap();
      currentNode = currentResource.adaptTo(Node.class);
      wcmMode = WCMMode.fromRequest(request);

      // set the language
      String defaultLang = "en-US";
      // Language priority is the catalogPageLang parameter, then the pageLang attribute (set in
      // underscore form by PageModel), then "en-US".
      if(null != request.getAttribute("pageLang")) {
        defaultLang = (String)request.getAttribute("pageLang");
      }
      if(null != request.getParameter("catalogPageLang") ) {
        defaultLang = request.getParameter("catalogPageLang");
      }

      // The single-argument Locale constructor takes the whole string as the language part.
      ResourceBundle resourceBundle = request.getResourceBundle(new Locale(defaultLang));
      i18n = new I18n(resourceBundle);
      // True only when the instance's run modes include "author".
      isAuthor = slingSettingsService.getRunModes().contains("author");   
      // Zone id is taken from the zone-id parameter, then the zone-id attribute, then
      // ContentUtils.
      zoneId = request.getParameter("zone-id");

      if (zoneId == null) {
          zoneId = (String)request.getAttribute("zone-id");
      }
      
      if (zoneId == null) {
          zoneId = ContentUtils.getZoneID(this.request);
      }
      
      accountId = ContentUtils.getAccountID(this.request);
      
      // If accountId is not found then find it in the node
      if (accountId == null) {
          // Any exception leaves accountId null, which later checks such as PageModel.addHeaders
          // treat as "no account".
          try {
              accountId = ContentUtils.getConnectAccountId(currentNode);
          } catch (Exception e) {
              // Fail gracefully
          }
      }
      
      String connectSessionId = ConnectUtil.getConnectSessionFromCookie(request);
      if (connectSessionId == null) {
          connectSessionId = (String)request.getAttribute("connect-session-id");
      }
      
      // Needs the session id and zone id resolved above, so those lookups must stay ahead of this
      // call.
      apiProvider = connectService.getAPIProvider(connectSessionId, zoneId);
      serverUrl = connectService.getConnectServerUrl();      
      // The sco-id parameter takes priority over the sco-id request attribute.
      scoId = request.getParameter("sco-id");
      if (scoId == null) {
          scoId = (String)request.getAttribute("sco-id");          
      }
      // adaptTo returns null when the resolver cannot supply a JCR session.
      session = currentResolver.adaptTo(Session.class);
    }    
    
    /**
     * True only when a fontSelector property is set to something other than "custom"; it is false
     * when the property is absent. properties must already be set by initModel.
     */
    public boolean isCustomFontDisabled() {
      String fontSelector = properties.get("fontSelector", String.class);
      return null != fontSelector && !fontSelector.equals("custom");
    }
    
    public Boolean getIsAuthor() {
        return isAuthor;
    }

    
}
