/*
 * Gathers the string keys, cookie names, form field names and repository paths that other code
 * shares, so each is spelled in one place. Some paths are built from other constants when the
 * class loads. The nested classes group keys for event pages, event lists and tag lists. The enum
 * maps its constant names to lowercase hyphenated text and back.
 */
package com.adobe.connect.core.common;

/**
 * Declared abstract so it cannot be instantiated directly; everything in it is read through static
 * fields.
 */
public abstract class Constants {

    // For storing into the session
    public static final String CONNECT_SESSION_ID = "connect-session-id";
    public static final String CONNECT_SERVER_URL = "connect-server-url";
    
    // Form fields that identify an account
    public static final String ACCOUNT_ID = "account-id";
    
    // Request attribute for a connect account tag folder screen
    public static final String FOLDER_ID = "folder-id";

    // Request attributes for the upload screen
    public static final String EDITABLE_BY_ME = "editable-by-me";
    
    // Request attributes for the attendee entry screen
    public static final String EVENT_ID = "event-id";

    // CQ5 Session Cookies
    public static final String CQ_CONNECT_SESSION = "cqconnectsession";
    public static final String COOKIE_CONNECT_SESSION = "BREEZESESSION";
    public static final String COOKIE_CQ_CONNECT_SESSION = "CQBREEZESESSION";
    
    //_SSO cookie name
    public static final String  EVENT_SSO_COOKIE_NAME = "BREEZESSOEVENT";

    public static final String IDP_USER_PROFILE_QUERY_KEY ="idp-data"; //base64 encoded String.

    public static final String EVENT_ASSOCIATER_COMPONENT = "eventassociator";
       
    /**
     * Joined from the component name, giving "connect/components/eventassociator", with no leading
     * slash.
     */
    public static final String EVENT_ASSOCIATER_COMPONENT_PATH =  "connect/components/"+Constants.EVENT_ASSOCIATER_COMPONENT;
    
    // Connect session cookie as servlet context parameters
    public static final String CONNECT_SESSION_COOKIE_PARAMETER = "connect-session";
    public static final String CONNECT_CQ_SESSION_COOKIE_PARAMETER = "session-connect-cq";
    
    
    // Microsites paths
    public static final String MICROSITES_ROOT = "/content/adobeconnect";
    public static final String MICROSITES_ROOT_LEGACY = "/content/connect/c1";
    /**
     * Resolves to "/content/adobeconnect/connectinfo"; changing MICROSITES_ROOT moves this path
     * too, while MICROSITES_ROOT_LEGACY is separate and unaffected.
     */
    public static final String CONNECTINFO_NODE_PATH = MICROSITES_ROOT + "/connectinfo";
    
    // JCR upgrade related constants
    public static final String TARGET_JCR_VERSION = "1.0.0.1";
    public static final String CURTRENT_JCR_VERSION_PROPERTY_NAME = "currentJCRversion";
    public static final String UPGRADE_TEMP_NODE_PATH = "/tmp/upgradetempnode";

    //Connect configuration path
    public static final String CONNECT_CONF_PATH = "/conf/adobeconnect";
    
    public static final String LOGIN_PARAMETER = "login";
    public static final String PASSWORD_PARAMETER = "password";
    
    public static final String ADOBE_SUPPORT_LINK = "http://www.adobe.com/support";
    
    //Template related constants
    public static final String SHARED_TEMPLATES_PARENT_NODE_NAME = "shared";
    public static final String PRIVATE_TEMPLATES_PARENT_NODE_NAME = "private";
    /**
     * Both relative template paths end with a slash, so a node name can be appended directly with
     * no extra separator.
     */
    public static final String MICROSITE_RELATIVE_EVENT_TEMPLATE_PATH = "en/events/event/";
    public static final String MICROSITE_RELATIVE_EMAIL_TEMPLATE_PATH = "en/events/email/";
    /**
     * Resolves to "/content/adobeconnect/system/templates/default/", ending in a slash ready for a
     * name such as DEFAULT_TEMPLATE_NODE_NAME.
     */
    public static final String SYSTEM_TEMPLATES_PATH = MICROSITES_ROOT+"/system/templates/default/";
    public static final String DEFAULT_TEMPLATE_NODE_NAME = "default_template";
    public static final String DEFAULT_TEMPLATE_SIMPLE_NODE_NAME = "default_template_simple";
    
    public static final String EMAIL_LINK_BLACKLIST = "NO_URL";
    public static final String EMAIL_LINK_WHITELIST = "*"; 
  
    // for landing page
    public static class EventPage {
        public static final String LANDING = "landing";
        public static final String REGISTRATION = "registration";
        public static final String LOGIN = "login";
        public static final String SPEAKER = "speaker";
    }  
    
    public static class EventList{        
        public static final String EVENT_LIST = "event-list";
        public static final String FILTERS = "filters";
        public static final String TAG_ID_LIST = "tag-id-list";
        public static final String INCLUDE_REMOTE_CQ_EVENTS = "include-remote-cq-events";
    }
    
    public static class TagList{     
        public static final String TAG_LIST = "tag-list";
    }
    
    /**
     * Built-in registration questions, whose text form is the constant name in lowercase with
     * hyphens.
     */
    public enum DefRegQues {
        FIRST_NAME, LAST_NAME, SESSION, TRACKING_ID;

        /**
         * Lowercases the name and then turns underscores into hyphens, so TRACKING_ID becomes
         * "tracking-id"; valueOfCustom reverses this.
         */
        public String toString() {
            return super.toString().toLowerCase().replace('_', '-');
        }

        /**
         * Reverses toString: "first-name" becomes "FIRST_NAME" and resolves to FIRST_NAME. Text
         * that matches no constant makes valueOf throw IllegalArgumentException, and a null
         * argument throws NullPointerException at toUpperCase.
         */
        public static DefRegQues valueOfCustom(String customName) {
            return valueOf(customName.toUpperCase().replace('-', '_'));
        }
    }

}
