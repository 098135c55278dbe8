/*
 * Stand-in for the content host (OSGi, Sling and a JCR repository): the host example that serves the bundle over HTTP.
 */
package stubs.host;

import com.adobe.connect.core.auth.ConnectAuthenticationHandler;
import com.adobe.connect.core.models.DateTime;
import com.adobe.connect.core.models.ErrorPage;
import com.adobe.connect.core.models.EventCarousel;
import com.adobe.connect.core.models.EventForm;
import com.adobe.connect.core.models.EventImage;
import com.adobe.connect.core.models.EventInfo;
import com.adobe.connect.core.models.EventList;
import com.adobe.connect.core.models.FontProperties;
import com.adobe.connect.core.models.LinkButton;
import com.adobe.connect.core.models.PageModel;
import com.adobe.connect.core.servlets.Activator;
import com.adobe.connect.core.servlets.ConnectActionServlet;
import com.adobe.connect.core.servlets.ConnectPublicActionServlet;
import com.adobe.connect.core.servlets.ServiceRefCollections;
import com.adobe.connect.core.servlets.TagsDatasourceServlet;
import com.adobe.connect.core.servlets.impl.ConnectServiceImpl;
import com.adobe.granite.ui.components.ds.DataSource;
import com.day.cq.replication.RecordingReplicator;
import com.day.cq.replication.Replicator;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.impl.QueryBuilderImpl;
import com.day.cq.wcm.api.Page;
import com.day.cq.wcm.api.WCMMode;
import com.day.cq.wcm.api.components.ComponentContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.jcr.GuestCredentials;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ModifiableValueMap;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.resource.ResourceUtil;
import org.apache.sling.api.resource.SyntheticResource;
import org.apache.sling.api.scripting.SlingBindings;
import org.apache.sling.auth.core.spi.AuthenticationHandler;
import org.apache.sling.auth.core.spi.AuthenticationInfo;
import org.apache.sling.i18n.ResourceBundleProvider;
import org.apache.sling.jcr.api.SlingRepository;
import org.apache.sling.jcr.base.util.AccessControlUtil;
import org.apache.sling.models.factory.MissingElementsException;
import org.apache.sling.models.factory.ModelFactory;
import org.apache.sling.servlethelpers.MockServletContext;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.apache.sling.settings.SlingSettingsService;
import org.apache.sling.testing.mock.sling.MockResourceBundle;
import org.apache.sling.testing.mock.sling.MockSlingScriptHelper;
import org.apache.sling.testing.mock.sling.NodeTypeMode;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.apache.sling.testing.mock.sling.servlet.MockRequestPathInfo;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.server.ConferencingServer;

/**
 * The content host in one class, for using the bundle the way users reach it: over HTTP.
 * <p>
 * It builds an in-memory content host (Sling mocks with an Oak repository), loads the bundle's initial
 * content, registers the bundle's components as they are declared, and serves each request as the
 * content host does: authentication handler, resource resolution, servlet by path or resource type,
 * and for pages a model per component in place of the views, which are not part of the bundle.
 */
public final class ContentHost extends SlingContextImpl implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ContentHost.class);

    /** The page node types the content uses. */
    private static final String CND = "<cq = 'http://www.day.com/jcr/cq/1.0'>\n"
            + "<mix = 'http://www.jcp.org/jcr/mix/1.0'>\n"
            + "[cq:Page] > nt:hierarchyNode orderable\n"
            + "  + * (nt:base) = nt:base version\n"
            + "[cq:PageContent] > nt:unstructured, mix:title\n";

    /** The bundle's initial content (SLING-INF/content maps to the repository root). */
    private static final String[] CONTENT = {"/content/adobeconnect", "/conf/adobeconnect", "/apps/adobeconnect"};

    private static final String DICTIONARY = "/apps/adobeconnect/i18n/";

    /** The model that stands for the view of each component resource type. */
    private static final Map<String, Class<?>> MODELS = new HashMap<>();

    static {
        MODELS.put("adobeconnect/components/page", PageModel.class);
        MODELS.put("adobeconnect/components/emailpage", PageModel.class);
        MODELS.put("adobeconnect/components/errorpage", ErrorPage.class);
        MODELS.put("adobeconnect/components/eventinfo", EventInfo.class);
        MODELS.put("adobeconnect/components/datetime", DateTime.class);
        MODELS.put("adobeconnect/components/linkbutton", LinkButton.class);
        MODELS.put("adobeconnect/components/text", FontProperties.class);
        MODELS.put("adobeconnect/components/eventlist", EventList.class);
        MODELS.put("adobeconnect/components/eventcarousel", EventCarousel.class);
        MODELS.put("adobeconnect/components/eventform", EventForm.class);
        for (String image : new String[] {"eventbannerlarge", "eventbannersmall", "speakerimage", "eventlogo",
                "accountlogo"}) {
            MODELS.put("adobeconnect/components/" + image, EventImage.class);
        }
    }

    private final int port;

    private HomePathsOakRepository repository;

    private ConnectAuthenticationHandler authenticationHandler;

    private String[] authenticationPaths;

    /**
     * Builds the content host.
     * @param conferencingServerUrl the conferencing server's address, stored as the local server URL
     * @param port the port the content host is reached at (as the requests' server port)
     */
    public ContentHost(String conferencingServerUrl, int port) throws Exception {
        this.port = port;
        setResourceResolverType(ResourceResolverType.JCR_OAK);
        // the resource resolver's vanity path timer is not a daemon thread: off, so that the JVM can exit
        setResourceResolverFactoryActivatorProps(Collections.singletonMap("resource.resolver.enable.vanitypath", false));
        setUp();
        try {
            start(conferencingServerUrl);
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    /**
     * The Sling mocks' Oak keeps users and groups under rep:security; this one uses /home/users and /home/groups.
     */
    @Override
    protected ResourceResolverFactory newResourceResolverFactory() {
        repository = new HomePathsOakRepository();
        bundleContext().registerService(SlingRepository.class, repository, null);
        try {
            // ResourceResolverFactoryInitializer is package-private in the Sling mocks
            Method setUp = Class.forName("org.apache.sling.testing.mock.sling.ResourceResolverFactoryInitializer")
                    .getDeclaredMethod("setUp", SlingRepository.class, BundleContext.class, NodeTypeMode.class);
            setUp.setAccessible(true);
            return (ResourceResolverFactory) setUp.invoke(null, repository, bundleContext(),
                    NodeTypeMode.NODETYPES_REQUIRED);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void start(String conferencingServerUrl) throws Exception {
        runMode(System.getProperty("sling.run.modes", "publish").split(","));
        Session session = resourceResolver().adaptTo(Session.class);
        CndImporter.registerNodeTypes(new StringReader(CND), session);
        for (String path : CONTENT) {
            load().json("/SLING-INF/content" + path + ".json", path);
        }
        resourceResolver().getResource("/content/adobeconnect/local/jcr:content").adaptTo(ModifiableValueMap.class)
                .put("serverUrl", conferencingServerUrl);
        // the content host's own group, and read access for everyone to the content (as on a publish instance)
        JackrabbitSession jackrabbitSession = (JackrabbitSession) session;
        jackrabbitSession.getUserManager().createGroup("contributor");
        AccessControlUtil.replaceAccessControlEntry(session, "/content",
                jackrabbitSession.getPrincipalManager().getEveryone(), new String[] {"jcr:read"}, null, null, null);
        session.save();

        registerService(ResourceBundleProvider.class, new Dictionary(), "service.ranking", 1000);
        registerService(Replicator.class, new RecordingReplicator());
        registerService(QueryBuilder.class, new QueryBuilderImpl());
        registerInjectActivateService(new ConnectServiceImpl());
        registerInjectActivateService(new ServiceRefCollections());
        authenticationHandler = registerInjectActivateService(new ConnectAuthenticationHandler());
        // The handler's paths are read once here, and only this one handler is consulted; Sling's
        // authenticator tracks every registered authentication handler as handlers come and go.
        authenticationPaths = strings(bundleContext().getServiceReference(AuthenticationHandler.class).getProperty("path"));
        ServletConfig config = new HostServletConfig();
        for (Servlet servlet : new Servlet[] {new ConnectActionServlet(), new ConnectPublicActionServlet(),
                new TagsDatasourceServlet()}) {
            registerInjectActivateService(servlet);
            servlet.init(config);
        }
        addModelsForPackage("com.adobe.connect.core.models");
        new Activator().start(bundleContext());
    }

    @Override
    public void close() {
        tearDown();
        if (repository != null) {
            repository.close();
        }
    }

    /**
     * Serves one request.
     * @param method HTTP method
     * @param pathAndQuery request path, optionally with a query string
     * @param params further (form) parameters, may be null
     * @param cookies request cookies by name, may be null
     * @return status, headers (cookies as Set-Cookie) and body
     */
    public Response handle(String method, String pathAndQuery, Map<String, String[]> params,
            Map<String, String> cookies) throws Exception {
        int query = pathAndQuery.indexOf('?');
        String path = query < 0 ? pathAndQuery : pathAndQuery.substring(0, query);
        Map<String, String[]> allParams = parseQuery(query < 0 ? null : pathAndQuery.substring(query + 1));
        if (params != null) {
            params.forEach((name, values) -> addParam(allParams, name, values));
        }
        // Each request here runs on one service resource resolver, whoever signed in, unlike the
        // content host, which serves a request with the resolver of the authenticated user or of
        // anonymous. So the user's own access rights never limit what a servlet or model reads
        // here.
        try (ResourceResolver resolver = getService(ResourceResolverFactory.class).getServiceResourceResolver(null)) {
            MockSlingHttpServletRequest request = newRequest(resolver, method, path, allParams);
            if (cookies != null) {
                cookies.forEach((name, value) -> request.addCookie(new Cookie(name, value)));
            }
            MockSlingHttpServletResponse response = new HostResponse();
            try {
                if ("/system/sling/logout".equals(path)) {
                    authenticationHandler.dropCredentials(request, response);
                    response.sendRedirect(request.getParameter("resource") == null ? "/" : request.getParameter("resource"));
                } else if (authenticate(request, response)) {
                    dispatch(request, response);
                }
            } catch (Exception e) {
                // as the content host's error handling: a 500 unless the response already has its answer
                log.error("request failed: " + pathAndQuery, e);
                if (!response.isCommitted() && response.getOutput().length == 0) {
                    response.sendError(SlingHttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    response.getWriter().print(e);
                }
            }
            return new Response(response);
        }
    }

    /**
     * The authenticator's part: runs the authentication handler for paths under its "path" properties.
     * @return false when the handler answered the request itself
     */
    private boolean authenticate(MockSlingHttpServletRequest request, SlingHttpServletResponse response)
            throws IOException {
        String handlerPath = null;
        for (String path : authenticationPaths) {
            if (request.getPathInfo().startsWith(path) && (handlerPath == null || path.length() > handlerPath.length())) {
                handlerPath = path;
            }
        }
        if (handlerPath == null) {
            return true;
        }
        request.setAttribute("path", handlerPath);
        try {
            AuthenticationInfo info = authenticationHandler.extractCredentials(request, response);
            if (info == null) {
                // anonymous: a page anonymous visitors cannot read is protected
                if (anonymousCanRead(request.getResource().getPath())) {
                    return true;
                }
                if (!authenticationHandler.requestCredentials(request, response)) {
                    response.sendError(SlingHttpServletResponse.SC_NOT_FOUND);
                }
                return false;
            }
            // Here a known user id is enough and the credentials themselves are not checked; the
            // content host instead logs in to the repository with the AuthenticationInfo and
            // treats a failed login as failed authentication.
            if (((JackrabbitSession) resourceResolver().adaptTo(Session.class)).getUserManager()
                    .getAuthorizable(info.getUser()) != null) {
                request.setAuthType(info.getAuthType());
                request.setRemoteUser(info.getUser());
                return !authenticationHandler.authenticationSucceeded(request, response, info);
            }
            authenticationHandler.authenticationFailed(request, response, info);
            if (!authenticationHandler.requestCredentials(request, response)) {
                response.sendError(SlingHttpServletResponse.SC_FORBIDDEN);
            }
            return false;
        } catch (RepositoryException e) {
            throw new IOException(e);
        } finally {
            request.removeAttribute("path");
        }
    }

    private boolean anonymousCanRead(String path) throws RepositoryException {
        Session anonymous = repository.login(new GuestCredentials());
        try {
            return anonymous.itemExists(path);
        } finally {
            anonymous.logout();
        }
    }

    /**
     * The servlet for the resource's path or type, else the page view; the datasource a servlet leaves is
     * written one entry per line.
     */
    private void dispatch(SlingHttpServletRequest request, SlingHttpServletResponse response) throws Exception {
        Resource resource = request.getResource();
        for (ServiceReference<Servlet> reference : bundleContext().getServiceReferences(Servlet.class, null)) {
            // With no sling.servlet.methods, a servlet takes only GET here, while Sling registers
            // such a servlet for both GET and HEAD.
            List<String> methods = Arrays.asList(strings(reference.getProperty("sling.servlet.methods")));
            // Servlets match here on path or resource type alone, and the first matching reference
            // wins. Sling's servlet resolution also weighs the sling.servlet.selectors and
            // sling.servlet.extensions properties, which are not read here, and picks the best
            // match.
            if ((Arrays.asList(strings(reference.getProperty("sling.servlet.paths"))).contains(resource.getPath())
                    || Arrays.asList(strings(reference.getProperty("sling.servlet.resourceTypes")))
                            .contains(resource.getResourceType()))
                    && (methods.isEmpty() ? "GET".equals(request.getMethod()) : methods.contains(request.getMethod()))) {
                bundleContext().getService(reference).service(request, response);
                DataSource dataSource = (DataSource) request.getAttribute(DataSource.class.getName());
                if (dataSource != null) {
                    writeDataSource(dataSource, response.getWriter());
                }
                return;
            }
        }
        // A resource that matches no servlet is rendered only with the html extension and only for
        // the mapped component types, and is a 404 otherwise; the content host would fall back to
        // its default servlets, such as the .json rendering of a resource's properties.
        if (!"html".equals(request.getRequestPathInfo().getExtension()) || !render(request, response)) {
            response.sendError(SlingHttpServletResponse.SC_NOT_FOUND);
        }
    }

    private static void writeDataSource(DataSource dataSource, PrintWriter out) {
        for (Iterator<Resource> it = dataSource.iterator(); it.hasNext();) {
            List<String> entry = new ArrayList<>();
            new TreeMap<>(it.next().getValueMap()).forEach((name, value) -> entry.add(name + ": " + value));
            out.println(String.join(", ", entry));
        }
    }

    /**
     * The page view: the model of the page content and of each component below it, as "name: value" lines
     * per getter. The request is set on each component resource with the bindings a view gets.
     */
    private boolean render(SlingHttpServletRequest slingRequest, SlingHttpServletResponse response) throws Exception {
        MockSlingHttpServletRequest request = (MockSlingHttpServletRequest) slingRequest;
        Resource resource = request.getResource();
        Resource root = resource.getChild("jcr:content") != null ? resource.getChild("jcr:content") : resource;
        if (!MODELS.containsKey(root.getResourceType())) {
            return false;
        }
        Resource pageContent = root;
        while (pageContent != null && !"jcr:content".equals(pageContent.getName())) {
            pageContent = pageContent.getParent();
        }
        Page page = pageContent == null ? null : new HostPage(pageContent);
        response.setContentType("text/plain;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // as the content host: the mode of the "wcmmode" parameter on an author instance, else DISABLED
        String mode = request.getParameter("wcmmode");
        request.setAttribute(WCMMode.class.getName(), mode != null && getService(SlingSettingsService.class)
                .getRunModes().contains("author") ? WCMMode.valueOf(mode.toUpperCase(Locale.ROOT)) : WCMMode.DISABLED);
        List<Resource> components = new ArrayList<>();
        collect(root, components);
        for (Resource component : components) {
            SlingBindings bindings = new SlingBindings();
            bindings.put(SlingBindings.REQUEST, request);
            bindings.put(SlingBindings.RESPONSE, response);
            bindings.put(SlingBindings.RESOURCE, component);
            bindings.put(SlingBindings.SLING, new MockSlingScriptHelper(request, response, bundleContext()));
            bindings.put("properties", component.getValueMap());
            bindings.put("currentPage", page);
            bindings.put("componentContext", (ComponentContext) () -> component);
            request.setAttribute(SlingBindings.class.getName(), bindings);
            request.setResource(component);
            out.println("== " + component.getPath() + " (" + component.getResourceType() + ")");
            try {
                // as the content host's views: adapted from the request, else from the resource
                ModelFactory models = getService(ModelFactory.class);
                Class<?> type = MODELS.get(component.getResourceType());
                writeGetters(models.createModel(models.canCreateFromAdaptable(request, type) ? request : component, type),
                        "", out);
            } catch (MissingElementsException e) {
                e.getMissingElements().forEach(missing -> out.println("error: " + missing.getMessage()
                        + (missing.getCause() == null ? "" : ": " + missing.getCause())));
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
        }
        return true;
    }

    private static void collect(Resource resource, List<Resource> components) {
        if (MODELS.containsKey(resource.getResourceType())) {
            components.add(resource);
        }
        resource.getChildren().forEach(child -> collect(child, components));
    }

    /**
     * Each getter of the model as a "name: value" line; the void getters, which views call for their effect,
     * run first, then the tests (boolean getters, then boolean methods not named as getters, such as showSocialUI),
     * which views call before the values they guard. Lists of this bundle's beans, and such beans, are written one
     * getter per line.
     */
    private static void writeGetters(Object model, String prefix, PrintWriter out) {
        Method[] methods = model.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing((Method method) -> method.getReturnType() != void.class)
                .thenComparing(method -> method.getReturnType() != boolean.class)
                .thenComparing(method -> !method.getName().matches("(get|is)[A-Z].*")).thenComparing(Method::getName));
        for (Method method : methods) {
            String name = method.getName();
            int start = name.matches("get[A-Z].*") ? 3 : name.matches("is[A-Z].*") ? 2 : 0;
            if (start == 0 && method.getReturnType() != boolean.class || method.getParameterCount() > 0
                    || method.getDeclaringClass() == Object.class) {
                continue;
            }
            Object value;
            try {
                value = method.invoke(model);
            } catch (InvocationTargetException e) {
                value = "error: " + e.getCause();
            } catch (IllegalAccessException e) {
                continue;
            }
            if (method.getReturnType() != void.class) {
                String property = name.length() > start + 1 && Character.isUpperCase(name.charAt(start + 1))
                        ? name.substring(start) : Character.toLowerCase(name.charAt(start)) + name.substring(start + 1);
                write(prefix + property, value, prefix.isEmpty(), out);
            }
        }
    }

    private static void write(String name, Object value, boolean expand, PrintWriter out) {
        List<?> list = value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof List ? (List<?>) value : null;
        if (expand && list != null && !list.isEmpty() && isBean(list.get(0))) {
            for (int i = 0; i < list.size(); i++) {
                writeGetters(list.get(i), name + "[" + i + "].", out);
            }
        } else if (expand && isBean(value)) {
            writeGetters(value, name + ".", out);
        } else {
            out.println(name + ": " + (list != null ? list : value instanceof Map ? new TreeMap<>((Map<?, ?>) value) : value));
        }
    }

    private static boolean isBean(Object value) {
        return value != null && !(value instanceof Enum) && value.getClass().getName().startsWith("com.adobe.connect.");
    }

    /**
     * A request on the resource the path resolves to, with its selectors, extension and suffix; a path under
     * a servlet's "sling.servlet.paths" resolves to that servlet's resource.
     */
    private MockSlingHttpServletRequest newRequest(ResourceResolver resolver, String method, String path,
            Map<String, String[]> params) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver, bundleContext());
        request.setMethod(method);
        request.setPathInfo(path);
        request.setServerPort(port);
        request.setParameterMap(new LinkedHashMap<>(params));
        Resource resource = resolver.resolve(path);
        String pathInfo = resource.getResourceMetadata().getResolutionPathInfo();
        if (ResourceUtil.isNonExistingResource(resource)) {
            for (ServiceReference<Servlet> reference : bundleContext().getServiceReferences(Servlet.class, null)) {
                for (String servletPath : strings(reference.getProperty("sling.servlet.paths"))) {
                    if (path.equals(servletPath) || path.startsWith(servletPath + ".")
                            || path.startsWith(servletPath + "/")) {
                        resource = new SyntheticResource(resolver, servletPath, servletPath);
                        pathInfo = path.substring(servletPath.length());
                    }
                }
            }
        }
        MockRequestPathInfo requestPathInfo = (MockRequestPathInfo) request.getRequestPathInfo();
        requestPathInfo.setResourcePath(resource.getPath());
        if (pathInfo != null && pathInfo.startsWith(".")) {
            int slash = pathInfo.indexOf('/');
            if (slash >= 0) {
                requestPathInfo.setSuffix(pathInfo.substring(slash));
                pathInfo = pathInfo.substring(0, slash);
            }
            int dot = pathInfo.lastIndexOf('.');
            requestPathInfo.setExtension(pathInfo.substring(dot + 1));
            requestPathInfo.setSelectorString(dot > 0 ? pathInfo.substring(1, dot) : null);
        }
        request.setResource(resource);
        return request;
    }

    private static Map<String, String[]> parseQuery(String query) {
        Map<String, String[]> params = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    addParam(params, decode(eq < 0 ? pair : pair.substring(0, eq)),
                            new String[] {eq < 0 ? "" : decode(pair.substring(eq + 1))});
                }
            }
        }
        return params;
    }

    private static void addParam(Map<String, String[]> params, String name, String[] values) {
        String[] old = params.getOrDefault(name, new String[0]);
        String[] all = Arrays.copyOf(old, old.length + values.length);
        System.arraycopy(values, 0, all, old.length, values.length);
        params.put(name, all);
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String[] strings(Object property) {
        return property == null ? new String[0]
                : property instanceof String[] ? (String[]) property : new String[] {property.toString()};
    }

    /**
     * The servlet context's request dispatcher: forwards render the target the same way, with the
     * request's attributes and cookies, its parameters and the target's query parameters.
     */
    private RequestDispatcher forward(String target) {
        return new RequestDispatcher() {
            @Override
            public void forward(ServletRequest servletRequest, ServletResponse servletResponse) throws IOException {
                SlingHttpServletRequest from = (SlingHttpServletRequest) servletRequest;
                int query = target.indexOf('?');
                Map<String, String[]> params = parseQuery(query < 0 ? null : target.substring(query + 1));
                from.getParameterMap().forEach((name, values) -> addParam(params, name, values));
                try {
                    MockSlingHttpServletRequest request = newRequest(from.getResourceResolver(), from.getMethod(),
                            query < 0 ? target : target.substring(0, query), params);
                    for (String name : Collections.list(from.getAttributeNames())) {
                        request.setAttribute(name, from.getAttribute(name));
                    }
                    if (from.getCookies() != null) {
                        Arrays.stream(from.getCookies()).forEach(request::addCookie);
                    }
                    dispatch(request, (SlingHttpServletResponse) servletResponse);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }

            @Override
            public void include(ServletRequest servletRequest, ServletResponse servletResponse) {
                // include throws here, while a servlet container's dispatcher runs the target and
                // adds its output to the response.
                throw new UnsupportedOperationException("include " + target);
            }
        };
    }

    /**
     * Serves the content host on localhost.
     * @param httpPort the port, 0 for a free one
     */
    public HttpServer serve(int httpPort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        server.createContext("/", this::exchange);
        server.start();
        return server;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            // The body is parsed as form parameters whatever the method and content type are. A
            // servlet container does this only for application/x-www-form-urlencoded POST bodies,
            // so here any other body also ends up as parameters.
            Map<String, String[]> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            Map<String, String> cookies = new HashMap<>();
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
                for (String cookie : header.split(";")) {
                    int eq = cookie.indexOf('=');
                    if (eq > 0) {
                        cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
                    }
                }
            }
            String query = exchange.getRequestURI().getRawQuery();
            Response response = handle(exchange.getRequestMethod(),
                    exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query), form, cookies);
            response.headers.forEach((name, values) -> exchange.getResponseHeaders().put(name, values));
            byte[] body = response.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(response.status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            log.error("request failed: " + exchange.getRequestURI(), e);
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /**
     * Starts the stand-in conferencing server (system property conferencing.port, default 0 = a free port),
     * then the content host on localhost (system property host.port, default 4502).
     */
    public static void main(String[] args) throws Exception {
        ConferencingServer conferencingServer = ConferencingServer.start(Integer.getInteger("conferencing.port", 0));
        int port = Integer.getInteger("host.port", 4502);
        try (ContentHost host = new ContentHost(conferencingServer.getUrl(), port)) {
            host.serve(port);
            System.out.println("conferencing server: " + conferencingServer.getUrl());
            System.out.println("content host: http://localhost:" + port);
            Thread.currentThread().join();
        } finally {
            conferencingServer.stop();
        }
    }

    /** A response as the client sees it. */
    public static final class Response {

        public final int status;

        /** Header values by name; cookies are Set-Cookie headers. */
        public final Map<String, List<String>> headers = new LinkedHashMap<>();

        public final String body;

        Response(MockSlingHttpServletResponse response) {
            status = response.getStatus();
            body = response.getOutputAsString();
            for (String name : response.getHeaderNames()) {
                headers.put(name, new ArrayList<>(response.getHeaders(name)));
            }
            if (response.getContentType() != null) {
                headers.put("Content-Type", Collections.singletonList(response.getContentType()));
            }
            for (Cookie cookie : response.getCookies() == null ? new Cookie[0] : response.getCookies()) {
                // Only Path, Max-Age and HttpOnly reach the header. A cookie's Domain and Secure
                // flag are left out, unlike in a servlet container, which writes the attributes
                // that are set.
                headers.computeIfAbsent("Set-Cookie", name -> new ArrayList<>()).add(cookie.getName() + "="
                        + cookie.getValue() + (cookie.getPath() == null ? "" : "; Path=" + cookie.getPath())
                        + (cookie.getMaxAge() < 0 ? "" : "; Max-Age=" + cookie.getMaxAge())
                        + (cookie.isHttpOnly() ? "; HttpOnly" : ""));
            }
        }

        /** The first value of a header, or null. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /** A response that, as in a servlet container, a redirect or an error commits. */
    private static final class HostResponse extends MockSlingHttpServletResponse {

        private boolean committed;

        @Override
        public void sendRedirect(String location) {
            // A redirect or error sent after the response is committed is dropped silently here,
            // whereas a servlet container's response throws IllegalStateException once it is
            // committed.
            if (!committed) {
                super.sendRedirect(location);
                committed = true;
            }
        }

        @Override
        public void sendError(int status, String message) {
            if (!committed) {
                super.sendError(status, message);
                committed = true;
            }
        }

        @Override
        public void sendError(int status) {
            sendError(status, null);
        }

        @Override
        public void setStatus(int status) {
            if (!committed) {
                super.setStatus(status);
            }
        }

        @Override
        public boolean isCommitted() {
            return committed;
        }
    }

    /** The page API over a page's content resource. */
    private static final class HostPage implements Page {

        private final Resource content;

        HostPage(Resource content) {
            this.content = content;
        }

        @Override
        public String getPath() {
            return content.getParent().getPath();
        }

        @Override
        public Resource getContentResource() {
            return content;
        }
    }

    /** The bundle's servlets' configuration: their servlet context has the host's request dispatcher. */
    private final class HostServletConfig implements ServletConfig {

        private final ServletContext context = new MockServletContext() {
            @Override
            public RequestDispatcher getRequestDispatcher(String path) {
                return forward(path);
            }
        };

        @Override
        public String getServletName() {
            return "content-host";
        }

        @Override
        public ServletContext getServletContext() {
            return context;
        }

        @Override
        public String getInitParameter(String name) {
            return null;
        }

        @Override
        public java.util.Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
        }
    }

    /**
     * The content host's resource bundles: the dictionary of the locale's language under /apps/adobeconnect/i18n,
     * English when there is none. Message nodes hold sling:message, keyed by sling:key or their name.
     */
    private final class Dictionary implements ResourceBundleProvider {

        @Override
        public Locale getDefaultLocale() {
            return Locale.ENGLISH;
        }

        @Override
        public ResourceBundle getResourceBundle(Locale locale) {
            return getResourceBundle(null, locale);
        }

        @Override
        public ResourceBundle getResourceBundle(String baseName, Locale locale) {
            // The dictionary is picked by the node name of the locale's language, with English as
            // the only fallback. Sling's i18n instead finds dictionaries by their jcr:language
            // property and falls back through the parent locales to the default locale's bundle.
            String language = locale == null ? "en" : locale.toString().split("[-_]")[0].toLowerCase(Locale.ROOT);
            Resource dictionary = resourceResolver().getResource(DICTIONARY + language);
            if (dictionary == null) {
                dictionary = resourceResolver().getResource(DICTIONARY + "en");
            }
            MockResourceBundle bundle = new MockResourceBundle(baseName, locale);
            for (Resource message : dictionary.getChildren()) {
                bundle.put(message.getValueMap().get("sling:key", message.getName()),
                        message.getValueMap().get("sling:message", ""));
            }
            return bundle;
        }
    }
}
