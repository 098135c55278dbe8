// A stand-in for the conferencing server: a small HTTP server that answers the XML API actions the bundle sends,
// from the data file beside it (data.xml) and the request. For tests and the host example only; never packed.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stand-in for the conferencing server. It answers {@code POST /api/xml} (one {@code <action>} per request) from
 * {@code data.xml}, keeps sessions, registrations, templates and account fields in memory, and is started with
 * {@link #start(int)} or, alone, with {@link #main(String[])} (port from the system property
 * {@code conferencing.port}, default 8090). Requests are handled one at a time on the server's own thread.
 */
public final class ConferencingServer {

    private static final Logger log = LoggerFactory.getLogger(ConferencingServer.class);

    /** Actions that answer no-access/no-login without a valid session. */
    private static final Set<String> USER_ACTIONS = Set.of("logout", "report-my-cq-templates", "cq-template-update",
            "cq-template-delete", "report-my-meetings", "acl-field-update", "remote-cq-info");

    /** State-changing actions that need the session's CSRF token in {@code actions/@OWASP_CSRFTOKEN}. */
    private static final Set<String> CSRF_ACTIONS = Set.of("cq-template-update", "cq-template-delete");

    /** Actions answered with a copy of one data element: action name to element name. */
    private static final Map<String, String> COPIED = Map.of("sco-shortcuts", "shortcuts", "password-rules",
            "password-rules", "event-analytics-details", "TestResult", "account-xframe-options-cq",
            "account-xframe-options", "account-idp-info", "idpauth", "sso-setting-info", "sso-setting");

    /** Data attributes that never go into a reply. */
    private static final List<String> INTERNAL = List.of("password", "groups", "owner", "folder-id", "tags",
            "registered", "private", "authses");

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final HttpServer http;
    private final String url;
    private final Element data;
    /** Session id to user id. */
    private final Map<String, String> sessions = new HashMap<>();
    /** Session id to CSRF token. */
    private final Map<String, String> tokens = new HashMap<>();
    private int nextId = 10000;

    private ConferencingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        url = "http://localhost:" + http.getAddress().getPort();
        data = load(url);
        http.createContext("/api/xml", this::handle);
        http.start();
    }

    /**
     * Starts a stand-in on localhost.
     *
     * @param port the port, 0 for a free one
     * @return the running server
     */
    public static ConferencingServer start(int port) throws IOException {
        return new ConferencingServer(port);
    }

    /** @return {@code http://localhost:<port>} */
    public String getUrl() {
        return url;
    }

    /** Stops the server at once. */
    public void stop() {
        http.stop(0);
    }

    /** Serves until killed, on the port of the system property {@code conferencing.port} (default 8090). */
    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.getInteger("conferencing.port", 8090)).getUrl());
    }

    /** Reads data.xml with the server URL in place of {server}, sets the relative dates and merges the event defaults. */
    private static Element load(String url) throws IOException {
        String text = new String(ConferencingServer.class.getResourceAsStream("data.xml").readAllBytes(),
                StandardCharsets.UTF_8).replace("{server}", url);
        SAXBuilder builder = new SAXBuilder();
        builder.setIgnoringBoundaryWhitespace(true);
        Element root;
        try {
            root = builder.build(new StringReader(text)).getRootElement();
        } catch (JDOMException e) {
            throw new IOException(e);
        }
        ZonedDateTime hour = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS);
        List<Element> dated = new ArrayList<>();
        for (Iterator<?> it = root.getDescendants(new ElementFilter()); it.hasNext();) {
            Element e = (Element) it.next();
            if (e.getAttribute("days") != null) {
                dated.add(e);
            }
        }
        for (Element e : dated) {
            int hours = Integer.parseInt(Objects.toString(e.getAttributeValue("hours"), "0"));
            e.setText(DATE.format(hour.plusDays(Integer.parseInt(e.getAttributeValue("days"))).plusHours(hours)));
            e.removeAttribute("days");
            e.removeAttribute("hours");
        }
        Element events = root.getChild("events");
        for (Element ev : children(events, "event")) {
            for (Element d : children(events.getChild("defaults"), null)) {
                if (ev.getChild(d.getName()) == null) {
                    ev.addContent(copy(d));
                }
            }
        }
        return root;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            Call c = new Call(exchange);
            String name = c.action.getAttributeValue("name");
            if (USER_ACTIONS.contains(name) && c.user == null) {
                c.status("no-access", "no-login");
            } else if (CSRF_ACTIONS.contains(name)
                    && !tokens.get(c.session).equals(c.actions.getAttributeValue("OWASP_CSRFTOKEN"))) {
                c.status("no-access", "invalid-csrf");
            } else {
                dispatch(name, c);
            }
            body = new XMLOutputter().outputString(new Document(c.results)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
        } catch (Exception e) {
            log.error("The stand-in conferencing server failed", e);
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
        }
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void dispatch(String name, Call c) {
        switch (name) {
            case "common-info": commonInfo(c); break;
            case "login": login(c); break;
            case "logout": sessions.remove(c.session); c.ok(); break;
            case "event-info": eventInfo(c); break;
            case "event-list": eventList(c); break;
            case "tag-list": tagList(c); break;
            case "event-registration-details": registrationDetails(c); break;
            case "event-register": register(c); break;
            case "event-login": eventLogin(c); break;
            case "reset-password": resetPassword(c); break;
            case "report-my-cq-templates": templates(c); break;
            case "cq-template-update": templateUpdate(c); break;
            case "cq-template-delete": templateDelete(c); break;
            case "event-resolve-msg": resolveMsg(c); break;
            case "event-social-info": socialInfo(c); break;
            case "report-my-meetings": meetings(c); break;
            case "acl-field-update": aclFieldUpdate(c); break;
            case "remote-cq-info":
                c.ok(new Element("remote-cq-info").addContent(text("remote-cq-publish-server", remotePublishServer())));
                break;
            default:
                if (!COPIED.containsKey(name)) {
                    c.status("invalid", "not-available");
                    break;
                }
                Element copy = copy(data.getChild(COPIED.get(name)));
                if (copy.getChild("cq-publish-uri") != null) {
                    copy.getChild("cq-publish-uri").setText(remotePublishServer());
                }
                c.ok(copy);
        }
    }

    /** The account, and with a session the user, CSRF token and (if asked) primary group membership. */
    private void commonInfo(Call c) {
        Element common = copy(data.getChild("common")).addContent(text("date", DATE.format(ZonedDateTime.now())));
        if (c.user != null) {
            common.setAttribute("locale", c.user.getAttributeValue("locale"));
            common.addContent(new Element("user").setAttribute("user-id", id(c.user))
                    .addContent(text("name", c.user.getAttributeValue("first-name") + " "
                            + c.user.getAttributeValue("last-name")))
                    .addContent(text("login", c.user.getAttributeValue("login"))));
            common.addContent(new Element("OWASP_CSRFTOKEN").addContent(text("token", tokens.get(c.session))));
            if (!c.cookies.containsKey("BreezeCCookie")) {
                c.cookie("BreezeCCookie", UUID.randomUUID().toString().replace("-", ""));
            }
        }
        c.ok(common);
        if (c.flag("get-primary-group-membership")) {
            Element groups = new Element("primary-group-membership");
            for (String group : c.all("group-id")) {
                groups.addContent(text(group, String.valueOf(inGroup(c.user, group))));
            }
            c.results.addContent(groups);
        }
    }

    private void login(Call c) {
        Element user = byAttr(data.getChild("users"), "login", c.p("login"));
        if (user == null || !user.getAttributeValue("password").equals(c.p("password"))) {
            c.status("no-data", null);
            return;
        }
        c.cookie("BREEZESESSION", newSession(user));
        c.ok();
    }

    private void eventInfo(Call c) {
        Element ev = event(c.p("sco-id"));
        if (refuse(c, ev)) {
            return;
        }
        Element info = new Element("event-info").addContent(text("sco-id", ev.getAttributeValue("sco-id")))
                .addContent(text("event-category", ev.getAttributeValue("event-category")));
        c.ok(body(ev, info), new Element("preferences").setAttribute("lang", ev.getAttributeValue("lang"))
                .setAttribute("time-zone-id", ev.getChildText("java-id")));
    }

    /** The account's events matching the params and filters, sorted and paged, with their tags. */
    private void eventList(Call c) {
        List<Element> events = new ArrayList<>();
        for (Element ev : children(data.getChild("events"), "event")) {
            if (listed(c, ev)) {
                events.add(ev);
            }
        }
        for (Map.Entry<String, List<String>> sort : c.params.entrySet()) {
            if (sort.getKey().startsWith("sort-")) {
                String field = sort.getKey().substring(5);
                Comparator<Element> by = field.startsWith("date-")
                        ? Comparator.comparingLong(e -> time(value(e, field)))
                        : Comparator.comparing(e -> String.valueOf(value(e, field)));
                events.sort("desc".equals(sort.getValue().get(0)) ? by.reversed() : by);
            }
        }
        int start = Math.min(events.size(), Integer.parseInt(Objects.toString(c.p("filter-start"), "0")));
        int rows = c.p("filter-rows") == null ? events.size() : Integer.parseInt(c.p("filter-rows"));
        Element list = new Element("event-list");
        Element tags = new Element("tags");
        for (Element ev : events.subList(start, Math.min(events.size(), start + rows))) {
            String scoId = ev.getAttributeValue("sco-id");
            list.addContent(body(ev, new Element("event").setAttribute("sco-id", scoId)
                    .setAttribute("event-category", ev.getAttributeValue("event-category"))
                    .setAttribute("lang", ev.getAttributeValue("lang"))));
            for (String tagId : words(ev.getAttributeValue("tags"))) {
                Element tag = byAttr(data.getChild("tag-list"), "tag-id", tagId);
                tags.addContent(new Element("tag").setAttribute("sco-id", scoId).setAttribute("tag-id", tagId)
                        .addContent(text("tag-name", tag.getChildText("tag-name"))));
            }
        }
        c.ok(copy(data.getChild("account")), list, tags);
    }

    private boolean listed(Call c, Element ev) {
        List<String> tags = words(ev.getAttributeValue("tags"));
        List<String> wanted = c.all("tag-id");
        if (c.p("account-id") != null && !c.p("account-id").equals(accountId())
                || !"published".equals(ev.getChildText("event-status")) && !c.flag("get-unpublished")
                || "true".equals(ev.getAttributeValue("private")) && !c.flag("show-private")
                || c.flag("editable-by-me") && (c.user == null || !id(c.user).equals(ev.getAttributeValue("owner")))
                || !c.all("event-id").isEmpty() && !c.all("event-id").contains(ev.getAttributeValue("sco-id"))
                || c.p("folder-id") != null && !c.p("folder-id").equals(ev.getAttributeValue("folder-id"))
                || !wanted.isEmpty() && ("all".equals(c.p("tag-requirement")) ? !tags.containsAll(wanted)
                        : Collections.disjoint(tags, wanted))
                || c.p("sub-filter-tag-id") != null && !tags.contains(c.p("sub-filter-tag-id"))) {
            return false;
        }
        // filter-gte-<field>, filter-lte-<field> and filter-<field> (equals); filter-rows and filter-start page later
        for (Map.Entry<String, List<String>> param : c.params.entrySet()) {
            String key = param.getKey();
            String v = param.getValue().get(0);
            if (key.startsWith("filter-gte-") && time(value(ev, key.substring(11))) < time(v)
                    || key.startsWith("filter-lte-") && time(value(ev, key.substring(11))) > time(v)
                    || key.matches("filter-(?!gte-|lte-|rows$|start$).*") && !v.equals(value(ev, key.substring(7)))) {
                return false;
            }
        }
        return true;
    }

    private void tagList(Call c) {
        Element list = new Element("tag-list");
        for (Element tag : children(data.getChild("tag-list"), "tag")) {
            if ((c.p("account-id") == null || c.p("account-id").equals(accountId()))
                    && (c.all("group-type").isEmpty() || c.all("group-type").contains(tag.getAttributeValue("group-id")))) {
                list.addContent(copy(tag));
            }
        }
        c.ok(list);
    }

    /**
     * The event's registration fields. A known user (the session's, or {@code login} with the right
     * {@code password}) gets a session and the user fields filled in; one already registered gets invalid/duplicate.
     */
    private void registrationDetails(Call c) {
        Element ev = event(c.p("sco-id"));
        if (refuse(c, ev)) {
            return;
        }
        Element user = c.user;
        Element known = byAttr(data.getChild("users"), "login", c.p("login"));
        if (user == null && known != null) {
            if (c.p("password") == null) {
                c.invalid("missing", "password");
                return;
            } else if (!known.getAttributeValue("password").equals(c.p("password"))) {
                c.invalid("denied", "password");
                return;
            }
            user = known;
        }
        if (user != null && words(ev.getAttributeValue("registered")).contains(id(user))) {
            c.invalid("duplicate", "login");
            return;
        }
        c.ok();
        if (user != null) {
            String session = user == c.user ? c.session : newSession(user);
            c.cookie("BREEZESESSION", session);
            c.results.addContent(new Element("session").addContent(text("session", session)));
        }
        Element userFields = new Element("user-fields");
        for (Element field : children(data.getChild("user-fields"), "field")) {
            String name = field.getChildText("name");
            String value = user != null ? user.getAttributeValue(name) : "login".equals(name) ? c.p("login") : null;
            if (user == null || !"password".equals(name)) {
                userFields.addContent(value == null ? copy(field) : copy(field).addContent(text("response", value)));
            }
        }
        c.results.addContent(userFields).addContent(copy(ev.getChild("event-fields")));
        if (ev.getChild("asset-responses") != null) {
            c.results.addContent(copy(ev.getChild("asset-responses")));
        }
    }

    /** Registers the session's user, a known user with the right password, or a new user; answers with a session. */
    private void register(Call c) {
        Element ev = event(c.p("sco-id"));
        if (refuse(c, ev) || ended(c, ev)) {
            return;
        }
        Element user = c.user;
        Element known = byAttr(data.getChild("users"), "login", c.p("login"));
        if (user == null && known != null) {
            if (!known.getAttributeValue("password").equals(c.p("password"))) {
                c.invalid("duplicate", "login");
                return;
            }
            user = known;
        }
        List<String> registered = words(ev.getAttributeValue("registered"));
        if (user != null && registered.contains(id(user))) {
            c.invalid("duplicate", "login");
            return;
        }
        if ("true".equals(ev.getChildText("is-registration-limit-enabled"))
                && registered.size() >= Integer.parseInt(ev.getChildText("registration-limit"))) {
            c.status("no-access", "limit-reached");
            return;
        }
        List<String> required = new ArrayList<>();
        for (Element field : children(ev.getChild("event-fields"), "field")) {
            if ("true".equals(field.getAttributeValue("is-required"))
                    && !c.all("interaction-id").contains(field.getAttributeValue("interaction-id"))) {
                required.add(field.getAttributeValue("interaction-id"));
            }
        }
        // A new user fills in the required user fields too.
        for (Element field : children(user == null ? data.getChild("user-fields") : null, "field")) {
            if ("true".equals(field.getChildText("is-required")) && c.p(field.getChildText("name")) == null) {
                required.add(field.getChildText("name"));
            }
        }
        if (!required.isEmpty()) {
            c.invalid("missing", required.get(0));
            return;
        }
        if (user == null) {
            if (!passwordAllowed(c)) {
                return;
            }
            user = new Element("user").setAttribute("user-id", String.valueOf(nextId++))
                    .setAttribute("login", c.p("login")).setAttribute("password", c.p("password"))
                    .setAttribute("first-name", c.p("first-name")).setAttribute("last-name", c.p("last-name"))
                    .setAttribute("locale", "en").setAttribute("groups", "");
            data.getChild("users").addContent(user);
        }
        ev.setAttribute("registered", String.join(" ", registered) + " " + id(user));
        c.cookie("BREEZESESSION", user == c.user ? c.session : newSession(user));
        c.ok();
    }

    /** Checks a new user's password against the password rules; answers invalid with the broken rule. */
    private boolean passwordAllowed(Call c) {
        Element rules = data.getChild("password-rules");
        String password = c.p("password");
        String min = rules.getChildText("password-min-length");
        String max = rules.getChildText("password-max-length");
        if (password.length() < Integer.parseInt(min) || password.length() > Integer.parseInt(max)) {
            c.invalid("range", "password").setAttribute("min", min).setAttribute("max", max);
        } else if ("yes".equals(rules.getChildText("password-requires-capital-letter"))
                && password.chars().noneMatch(Character::isUpperCase)) {
            c.invalid("password-requires-capital-letter", "password");
        } else if ("yes".equals(rules.getChildText("password-requires-digit"))
                && password.chars().noneMatch(Character::isDigit)) {
            c.invalid("password-requires-digit", "password");
        } else {
            return true;
        }
        return false;
    }

    /** Logs a registered user into the event: the session's user, or {@code login} with the right password. */
    private void eventLogin(Call c) {
        Element ev = event(c.p("sco-id"));
        if (refuse(c, ev) || ended(c, ev)) {
            return;
        }
        Element user = byAttr(data.getChild("users"), "login", c.p("login"));
        // A password-bypass event lets guests in by login alone; account members log in as users (is-user), with
        // their password.
        boolean bypass = "true".equals(ev.getChildText("password-bypass")) && !c.flag("is-user");
        boolean trusted = user != null && (user == c.user || bypass && user.getAttributeValue("groups").isBlank());
        if (c.p("login") == null) {
            c.invalid("missing", "login");
        } else if (user == null || !words(ev.getAttributeValue("registered")).contains(id(user))) {
            c.invalid("not-allowed", "not-registered");
        } else if (!trusted && bypass) {
            c.invalid("not-allowed", "login");
        } else if (!trusted && c.p("password") == null) {
            c.invalid("missing", "password");
        } else if (!trusted && !user.getAttributeValue("password").equals(c.p("password"))) {
            c.invalid("denied", "password");
        } else {
            String session = user == c.user ? c.session : newSession(user);
            c.cookie("BREEZESESSION", session);
            Element reply = new Element("session").addContent(text("session", session))
                    .addContent(text("entry-url", ev.getChildText("domain-name") + ev.getChildText("url-path")));
            if ("true".equals(ev.getAttributeValue("authses"))) {
                reply.addContent(text("authses", UUID.randomUUID().toString().replace("-", "")));
            }
            c.ok(reply);
        }
    }

    private void resetPassword(Call c) {
        if (c.p("login") == null) {
            c.invalid("missing", "login");
        } else if (byAttr(data.getChild("users"), "login", c.p("login")) == null) {
            c.invalid("no-data", "login");
        } else {
            c.ok();
        }
    }

    /** The account's templates of the {@code template-type}. */
    private void templates(Call c) {
        Element list = new Element("cq-template-list");
        for (Element template : children(data.getChild("cq-template-list"), "cq-template")) {
            if (c.p("template-type") == null || c.p("template-type").equals(template.getAttributeValue("template-type"))) {
                list.addContent(copy(template));
            }
        }
        c.ok(list);
    }

    /**
     * Renames the template of a known {@code template-id}, else creates a template with a new id (path = {@code path}
     * + id); answers with the template list.
     */
    private void templateUpdate(Call c) {
        Element store = data.getChild("cq-template-list");
        if (c.p("name") == null) {
            c.invalid("missing", "name");
            return;
        }
        for (Element template : children(store, "cq-template")) {
            if (template.getChildText("name").equals(c.p("name"))
                    && Objects.equals(template.getAttributeValue("template-type"), c.p("template-type"))) {
                c.invalid("duplicate", "name");
                return;
            }
        }
        Element known = byAttr(store, "template-id", c.p("template-id"));
        if (known != null) {
            known.getChild("name").setText(c.p("name"));
            known.getChild("display-name").setText(Objects.toString(c.p("display-name"), c.p("name")));
            templates(c);
            return;
        }
        String id = String.valueOf(nextId++);
        store.addContent(new Element("cq-template").setAttribute("template-id", id)
                .setAttribute("template-type", Objects.toString(c.p("template-type"), ""))
                .addContent(text("name", c.p("name"))).addContent(text("path", Objects.toString(c.p("path"), "") + id))
                .addContent(text("display-name", Objects.toString(c.p("display-name"), c.p("name")))));
        templates(c);
    }

    private void templateDelete(Call c) {
        Element template = byAttr(data.getChild("cq-template-list"), "template-id", c.p("template-id"));
        if (template != null) {
            template.detach();
        }
        c.ok();
    }

    /** Replaces each {placeholder} of {@code raw-msg} by the event's field (or the session user's, or the owner's). */
    private void resolveMsg(Call c) {
        Element ev = event(c.p("event-id"));
        if (ev == null || c.p("raw-msg") == null) {
            c.status("no-data", null);
            return;
        }
        Element owner = byAttr(data.getChild("users"), "user-id", ev.getAttributeValue("owner"));
        Map<String, String> values = new HashMap<>();
        for (Element field : children(ev, null)) {
            values.put(field.getName(), field.getText());
        }
        values.put("event-name", ev.getChildText("name"));
        values.put("event-time", ev.getChildText("date-begin"));
        values.put("time-zone", ev.getChildText("java-id"));
        values.put("event-login-url", ev.getChildText("domain-name") + ev.getChildText("url-path"));
        values.put("event-creator-name", owner.getAttributeValue("first-name") + " " + owner.getAttributeValue("last-name"));
        for (String name : List.of("login", "first-name", "last-name")) {
            if (c.user != null) {
                values.put(name, c.user.getAttributeValue(name));
            }
        }
        Matcher m = Pattern.compile("\\{([\\w-]+)\\}").matcher(c.p("raw-msg"));
        StringBuffer msg = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(msg, Matcher.quoteReplacement(values.getOrDefault(m.group(1), m.group())));
        }
        c.ok(new Element("resolved-msg").addContent(text("msg", m.appendTail(msg).toString())));
        if (c.flag("fetch-event-owner-email")) {
            c.results.addContent(new Element("eventOwnerEmail").addContent(text("email", owner.getAttributeValue("login"))));
        }
    }

    private void socialInfo(Call c) {
        Element ev = event(c.p("event-id"));
        if (ev == null) {
            c.status("no-data", null);
            return;
        }
        c.ok(copy(data.getChild("account-social-info")), new Element("event-social-info")
                .addContent(text("enabled", ev.getChildText("is-social-enabled")))
                .addContent(text("event-id", ev.getAttributeValue("sco-id"))),
                copy(data.getChild("event-social-providers")));
    }

    /** The meetings the session's user owns. */
    private void meetings(Call c) {
        Element list = new Element("my-meetings");
        for (Element meeting : children(data.getChild("my-meetings"), "meeting")) {
            if (id(c.user).equals(meeting.getAttributeValue("owner"))) {
                list.addContent(copy(meeting));
            }
        }
        c.ok(list);
    }

    /** Stores {@code value} as the account's field {@code field-id} (an admin only). */
    private void aclFieldUpdate(Call c) {
        Element account = data.getChild("account");
        if (!accountId().equals(c.p("acl-id")) || c.p("field-id") == null) {
            c.status("no-data", null);
        } else if (!inGroup(c.user, "admins")) {
            c.status("no-access", "denied");
        } else {
            if (account.getChild(c.p("field-id")) == null) {
                account.addContent(new Element(c.p("field-id")));
            }
            account.getChild(c.p("field-id")).setText(Objects.toString(c.p("value"), ""));
            c.ok();
        }
    }

    /**
     * Answers for an event the caller can't see: unknown → no-access/denied, unpublished (unless the user is an
     * event admin) → no-data, cancelled → no-access/cancelled.
     *
     * @return true when answered
     */
    private boolean refuse(Call c, Element ev) {
        String state = ev == null ? null : ev.getChildText("event-status");
        if (ev == null) {
            c.status("no-access", "denied");
        } else if ("unpublished".equals(state) && !inGroup(c.user, "event-admins")) {
            c.status("no-data", null);
        } else if ("cancelled".equals(state)) {
            c.status("no-access", "cancelled");
        } else {
            return false;
        }
        return true;
    }

    /** Answers no-access/sco-expired for an event that has ended; true when answered. */
    private boolean ended(Call c, Element ev) {
        if (time(ev.getChildText("date-end")) >= System.currentTimeMillis()) {
            return false;
        }
        c.status("no-access", "sco-expired");
        return true;
    }

    /** Copies the event's fields (not its registration form) into {@code target}, with the registrant count. */
    private Element body(Element ev, Element target) {
        for (Element field : children(ev, null)) {
            if (!field.getName().matches("event-fields|asset-responses")) {
                target.addContent(copy(field));
            }
        }
        target.getChild("publish-server-url").setText(remotePublishServer());
        return target.addContent(text("number-registered-users",
                String.valueOf(words(ev.getAttributeValue("registered")).size())));
    }

    private String newSession(Element user) {
        String session = "breez" + UUID.randomUUID().toString().replace("-", "");
        // Sessions stay valid until logout, for as long as this server runs, whereas the
        // conferencing server ends idle sessions after a timeout.
        sessions.put(session, id(user));
        tokens.put(session, UUID.randomUUID().toString().replace("-", ""));
        return session;
    }

    private Element event(String scoId) {
        return byAttr(data.getChild("events"), "sco-id", scoId);
    }

    private String accountId() {
        return data.getChild("account").getAttributeValue("account-id");
    }

    private String remotePublishServer() {
        return Objects.toString(data.getChild("account").getChildText("remote-cq-publish-server"), "");
    }

    private static String id(Element user) {
        return user.getAttributeValue("user-id");
    }

    private static boolean inGroup(Element user, String group) {
        return user != null && words(user.getAttributeValue("groups")).contains(group);
    }

    /** An attribute of the element, else the text of its child of that name. */
    private static String value(Element e, String field) {
        return e.getAttribute(field) != null ? e.getAttributeValue(field) : e.getChildText(field);
    }

    /** Milliseconds of an ISO-8601 date-time, with or without an offset. */
    private static long time(String iso) {
        TemporalAccessor t = DateTimeFormatter.ISO_DATE_TIME.parseBest(iso, OffsetDateTime::from, LocalDateTime::from);
        OffsetDateTime odt = t instanceof OffsetDateTime ? (OffsetDateTime) t
                : ((LocalDateTime) t).atZone(ZoneId.systemDefault()).toOffsetDateTime();
        return odt.toInstant().toEpochMilli();
    }

    private static List<String> words(String s) {
        return s == null || s.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.trim().split("\\s+")));
    }

    private static Element text(String name, String value) {
        return new Element(name).setText(value);
    }

    /** The first child (of any name) whose attribute has that value. */
    private static Element byAttr(Element parent, String attr, String value) {
        for (Element e : children(parent, null)) {
            if (value != null && value.equals(e.getAttributeValue(attr))) {
                return e;
            }
        }
        return null;
    }

    /** The element's children of that name (all when null); none for a null element. */
    @SuppressWarnings("unchecked")
    private static List<Element> children(Element parent, String name) {
        return parent == null ? List.of() : name == null ? parent.getChildren() : parent.getChildren(name);
    }

    /** A deep copy without the internal data attributes. */
    private static Element copy(Element e) {
        Element copy = (Element) e.clone();
        INTERNAL.forEach(copy::removeAttribute);
        return copy;
    }

    /** One request: its action, params, cookies and session, and the reply being built. */
    private final class Call {
        final HttpExchange exchange;
        final Element actions;
        final Element action;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final Element results = new Element("results");
        String session;
        Element user;

        Call(HttpExchange exchange) throws IOException, JDOMException {
            this.exchange = exchange;
            actions = new SAXBuilder().build(exchange.getRequestBody()).getRootElement();
            action = actions.getChild("action");
            for (Element param : children(action, "param")) {
                if (!param.getText().isBlank()) {
                    params.computeIfAbsent(param.getAttributeValue("name"), k -> new ArrayList<>()).add(param.getText());
                }
            }
            for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String cookie : header.split(";")) {
                    String[] kv = cookie.trim().split("=", 2);
                    cookies.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
            String query = Objects.toString(exchange.getRequestURI().getRawQuery(), "");
            for (String candidate : List.of(query.startsWith("session=") ? query.substring(8) : "",
                    cookies.getOrDefault("BREEZESESSION", ""))) {
                if (session == null && sessions.containsKey(candidate)) {
                    session = candidate;
                    user = byAttr(data.getChild("users"), "user-id", sessions.get(candidate));
                }
            }
        }

        /** The first value of a param; null when absent or blank. */
        String p(String name) {
            return params.containsKey(name) ? params.get(name).get(0) : null;
        }

        List<String> all(String name) {
            return params.getOrDefault(name, List.of());
        }

        boolean flag(String name) {
            return "true".equals(p(name));
        }

        Element status(String code, String subcode) {
            Element status = new Element("status").setAttribute("code", code);
            if (subcode != null) {
                status.setAttribute("subcode", subcode);
            }
            results.addContent(status);
            return status;
        }

        /** An invalid status with its sub-code, and an {@code <invalid>} child naming the field. */
        Element invalid(String subcode, String field) {
            Element invalid = new Element("invalid").setAttribute("field", field).setAttribute("subcode", subcode);
            status("invalid", subcode).addContent(invalid);
            return invalid;
        }

        void ok(Element... content) {
            status("ok", null);
            for (Element e : content) {
                results.addContent(e);
            }
        }

        void cookie(String name, String value) {
            exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
        }
    }
}
