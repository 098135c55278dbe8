package com.adobe.connect.core.util;
import java.util.*;
import javax.servlet.http.HttpServletRequest;
import org.apache.sling.api.SlingHttpServletRequest;
import org.jdom.Element;
import org.jdom.xpath.XPath;
import com.adobe.connect.client.xmlapi.*;
import com.adobe.connect.core.models.CQTemplate;
import com.adobe.connect.core.models.impl.EventInfoImpl;
import com.adobe.connect.core.info.IDPSocialProfile;
import com.adobe.connect.core.servlets.*;
import com.day.cq.i18n.I18n;
public class ConnectUtil {
    public static String parseField(XPath x, Element e) throws org.jdom.JDOMException {
        throw new UnsupportedOperationException();
    }
    public static String parseAttribute(XPath x, Element e) throws org.jdom.JDOMException {
        throw new UnsupportedOperationException();
    }
    public static Map<String,String[]> actionToCommandParams(Map<String,Object> p) {
        throw new UnsupportedOperationException();
    }
    public static Element constructXMLResponse(Map<String,Object> m, String root) {
        throw new UnsupportedOperationException();
    }
    public static String escapeHtml(String s) {
        throw new UnsupportedOperationException();
    }
    public static String escapeJavaScript(String s) {
        throw new UnsupportedOperationException();
    }
    public static LoginAvailability eventLoginAvailability(EventInfoImpl e) {
        throw new UnsupportedOperationException();
    }
    public static RegistrationAvailability eventRegistrationAvailability(EventInfoImpl e) {
        throw new UnsupportedOperationException();
    }
    public static String formatDateTime(Date d, Locale l) {
        throw new UnsupportedOperationException();
    }
    public static String getConnectServerVersion(String url) throws com.adobe.connect.core.servlets.exception.ConnectServiceException {
        throw new UnsupportedOperationException();
    }
    public static String getConnectSessionFromCookie(HttpServletRequest r) {
        throw new UnsupportedOperationException();
    }
    public static String getEventDuration(String b, String e, String lang, I18n i, SlingHttpServletRequest r) {
        throw new UnsupportedOperationException();
    }
    public static String getFontPropertiesCSS(String color, String size, String unit, String style, String weight, String family, String deco, String bg, String align, String padding) {
        throw new UnsupportedOperationException();
    }
    public static String getGradientStyleCSS() {
        throw new UnsupportedOperationException();
    }
    public static IDPSocialProfile getIDPAuthData(SlingHttpServletRequest r) {
        throw new UnsupportedOperationException();
    }
    public static Locale getLocale(String lang) {
        throw new UnsupportedOperationException();
    }
    public static String getLocalizedCalendarString(Calendar c, Locale l) {
        throw new UnsupportedOperationException();
    }
    public static String getLocalizedEventStartTime(String b, String fmt, String lang, SlingHttpServletRequest r) {
        throw new UnsupportedOperationException();
    }
    public static String getLocalizedEventTime(String b, String e, String df, String tf, String lang, SlingHttpServletRequest r) {
        throw new UnsupportedOperationException();
    }
    public static Map<String,Object> getLoggedInConnectUserInfo(String url, String session, String csrfCookie) {
        throw new UnsupportedOperationException();
    }
    public static String getLogoutLink(HttpServletRequest r, SlingHttpServletRequest s, String redirect, String url, I18n i) {
        throw new UnsupportedOperationException();
    }
    public static Map<String,Boolean> getPrimaryGroupmemberships(String url, String session, String[] groups) throws com.adobe.connect.core.servlets.exception.ConnectServiceException {
        throw new UnsupportedOperationException();
    }
    public static String getRemoteCQPublishServer(String url, String session) throws com.adobe.connect.core.servlets.exception.ConnectServiceException {
        throw new UnsupportedOperationException();
    }
    public static String getResourceWithoutSessionParameter(HttpServletRequest r, String session) {
        throw new UnsupportedOperationException();
    }
    public static Map<String,String> getSAMLIDPInformation(String url, String session, String accountId) {
        throw new UnsupportedOperationException();
    }
    public static Map<String, CQTemplate> getTemplateList(APIResult r) throws org.jdom.JDOMException {
        throw new UnsupportedOperationException();
    }
    public static TimeZone getTimeZone(HttpServletRequest r) {
        throw new UnsupportedOperationException();
    }
    public static LinkedList<String> getValidIcal4jTimeZones() {
        throw new UnsupportedOperationException();
    }
    public static String loginToConnect(String url, Map<String,String[]> p) throws com.adobe.connect.core.servlets.exception.ConnectServiceException {
        throw new UnsupportedOperationException();
    }
    public static Calendar parseDate(String s) {
        throw new UnsupportedOperationException();
    }
    public static String removeQueryParameter(HttpServletRequest r, String name, String value) {
        throw new UnsupportedOperationException();
    }
    public static Calendar resetTime(Calendar c) {
        throw new UnsupportedOperationException();
    }
    public static String validateAndGetConnectSessionId(SlingHttpServletRequest r, String url) {
        throw new UnsupportedOperationException();
    }
}
