/*
 * Declares the OSGi configuration read by the authentication handler's activate method, plus
 * constants that the handler imports statically. The three attributes supply extra optional paths
 * and the cache expiration and maximum size handed to ConnectUserManager, with defaults of an
 * empty array, 120 and 1000. The remaining constants are the names shared between the handler's
 * steps: cookie names, auth type, login form path, keys for authentication info and request
 * attributes, and repository descriptor keys.
 */
package com.adobe.connect.core.auth;

import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.AttributeType;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;

@ObjectClassDefinition(name = "", description = "")
public @interface ConnectAuthenticationHandlerConfig {

    /**
     * OSGi maps the method name optional_path to the property optional.path, so these strings must
     * stay in step with the method names below.
     */
    String OSGI_PROP_OPTIONAL_PATH = "optional.path";
    String OSGI_PROP_CACHE_EXPIRATION = "cache.expiration";
    String OSGI_PROP_CACHE_MAX_SIZE = "cache.max.size";

    String[] OSGI_PROP_OPTIONAL_PATH_DEFAULT = {""};
    long OSGI_PROP_CACHE_EXPIRATION_DEFAULT = 120L;
    int OSGI_PROP_CACHE_MAX_SIZE_DEFAULT = 1000;

    /**
     * Fields of an annotation type are implicitly public, static and final, so the modifiers here
     * change nothing.
     */
    public final String CONNECT_LOGIN_FORM = "/system/login-redirect";
    public final String CONNECT_COOKIE_NAME = "BREEZESESSION";
    /**
     * Name of the HttpOnly cookie the handler writes to carry a session id received as a
     * parameter.
     */
    public final String CONNECT_CQ_GENERATED_COOKIE_NAME = "CQBREEZESESSION";
    public final String AUTH_TYPE_CONNECT = "AdobeConnect";
    public final String AEM_AUTH_PREFIX = "aem-auth:";
    public static final String HEADER_SET_COOKIE = "Set-Cookie";
    /**
     * Attribute names for authentication info object
     */
    public static final String TRUSTED_CREDENTIALS_ATTRIBUTE = "trusted-credentials";
    public static final String PRINCIPAL_ID_ATTRIBUTE = "principal-id";
    public static final String ACCOUNT_ID_ATTRIBUTE = "account-id";
    public static final String CONNECT_LOGIN_ATTRIBUTE = "connect-login";
    /**
     * Request Attribute names
     */
    public static final String CONNECT_SESSION_COOKIE_ATTRIBUTE = "connect-session-id";
    public static final String CONNECT_SERVER_URL_ATTRIBUTE = "connect-server-url";
    public static final String CONNECT_ROLE_ATTRIBUTE = "connect-role";
    /**
     * Repository descriptor keys used to identify the repository
     */
    public static final String REPO_DESC_ID = "crx.repository.systemid";
    public static final String REPO_DESC_CLUSTER_ID = "crx.cluster.id";


    @AttributeDefinition(name = OSGI_PROP_OPTIONAL_PATH,
            description = "osgi option path.")
    String[] optional_path() default {};

    @AttributeDefinition(type = AttributeType.LONG, name = OSGI_PROP_CACHE_EXPIRATION,
            description = "OSGI cache expiration time.")
    long cache_expiration() default OSGI_PROP_CACHE_EXPIRATION_DEFAULT;

    @AttributeDefinition(type = AttributeType.INTEGER, name = OSGI_PROP_CACHE_MAX_SIZE,
            description = "OSGI cache max size.")
    int cache_max_size() default OSGI_PROP_CACHE_MAX_SIZE_DEFAULT;

}
