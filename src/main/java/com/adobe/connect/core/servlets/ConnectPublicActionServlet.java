/*
 * Handles GET and POST for a public resource type and dispatches on the "action" parameter to one
 * of three handlers: a plain liveness reply, a check that calls the Connect server's common-info
 * API and reports the outcome as XML, and a redirect that first stores a session value in a
 * cookie. init reads the Connect server URL from the repository once, and the health check later
 * uses that URL. init and failed checks write the shared reason field, which the health check
 * reports. Redirect targets are accepted only when they are relative or aimed at the request's own
 * host.
 */
package com.adobe.connect.core.servlets;

import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ContentUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFormatException;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Constants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds the servlet to resource type adobeconnect-public for GET and POST; the ranking of 100001
 * lets it win over lower-ranked servlets registered for the same resource type.
 */
@Component(service=Servlet.class,
property={Constants.SERVICE_DESCRIPTION + "=Adobe Connect public action Servlet",
"service.vendor=Adobe Connect","sling.servlet.resourceTypes="+ "adobeconnect-public","sling.servlet.methods=POST","sling.servlet.methods=GET","sling.servlet.prefix=0","service.ranking:Integer=100001"})
/**
 * ConnectPublicActionServlet provides internal action support.
 * 
 *
 */

public class ConnectPublicActionServlet extends SlingAllMethodsServlet  {

	protected static final Logger log = LoggerFactory.getLogger(ConnectPublicActionServlet.class);
	

	@Reference	
	private SlingRepository repository;
	
	@Reference
    private ResourceResolverFactory resolverFactory;
	
	// Null until init reads it, and stays null if the repository lookup fails, so every
	// cps-health-check then reports FAILED.
	private String connectServerUrl = null;
	// Failure text reported by cps-health-check: init sets it on a lookup failure and each failed
	// API call overwrites it, so all requests share and replace one value.
	private String reason  = null;
	
	
	public ConnectPublicActionServlet() {
		

	}
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	
		// Declared outside the try so the finally block can close it whichever path is taken.
		ResourceResolver serviceResolver = null;
		try
		{
			serviceResolver = ContentUtils.getServiceResourceResolver(resolverFactory);
			Session jcrSession = serviceResolver.adaptTo(Session.class);
			// A missing node here, or a missing serverUrl property on the next line, throws
			// PathNotFoundException and leaves connectServerUrl null.
			Node localZoneNode = jcrSession.getNode("/content/adobeconnect/local/jcr:content");
			connectServerUrl = localZoneNode.getProperty("serverUrl").getString();
			
		}
		catch(PathNotFoundException e)
		{
			reason = "problem in resolving the connect jcr path";
			// Returning from a catch still runs the finally block, so the resolver is closed on
			// every path.
			return;
		}
		catch(ValueFormatException e)
		{
			reason = "formatting problem while getting the connect jcr path";
			return;
		}
		catch(RepositoryException e)
		{
			reason = "jcr repository exception while getting connect jcr path";
			return;
		}
	    finally {
	            if(null != serviceResolver) {
	                serviceResolver.close();
	            }
	        }
	}

	@Override
	/** Performs a GET by invoking doPost.
	 *  @param  request SlingHttpServletRequest
	 *  @param  response SlingHttpServletResponse
	 *  @exception ServletException
	 *  @exception IOException
	 */
	public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServletException, IOException
	{
		// GET and POST share one dispatch, so both verbs accept the same actions.
		doPost(request, response);
	}
	
	@Override
	/** Dispatches the request on its "action" parameter.
	 *  @param  request SlingHttpServletRequest
	 *  @param  response SlingHttpServletResponse
	 *  @exception ServletException
	 *  @exception IOException
	 */
	public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServletException, IOException
	{
		// Matching ignores case; a missing or unknown action writes no body and still ends with
		// status 200.
		String action = request.getParameter("action");
		if ("self-health-check".equalsIgnoreCase(action)) {
			selfHealthCheck(request, response);			
		}
		else if("cps-health-check".equalsIgnoreCase(action))
		{
			cpsHealthCheck(request, response);
		}
		else if("non-sub-domain-request".equalsIgnoreCase(action))
		{
			nonSubDomainRequest(request, response);
		}
		
		response.setStatus(SlingHttpServletResponse.SC_OK);
	} 
	
	public void selfHealthCheck(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServletException, IOException
	{
		PrintWriter pw = response.getWriter();
		pw.println("I am OK");
	}
	
	public void nonSubDomainRequest(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServletException, IOException
	{
		String linkPagePath = request.getParameter("pageLink");
		Set<String> paramNames = request.getParameterMap().keySet();
		Iterator<String> iterator = paramNames.iterator();
		String session = "";
		// the session is carried by whichever parameter is neither "action" nor "pageLink"
		while (iterator.hasNext()) {
			// If several extra parameters are sent, the map's iteration order decides which value
			// is kept (the last one seen); with none, session stays an empty string.
			String key = iterator.next();
			if(!key.equals("action") && !key.equals("pageLink"))
			{
				session = request.getParameter(key);
			}
		}
		// A missing pageLink becomes null so the check below answers 400 instead of decoding null.
		String dcodedLinkPagePath = (linkPagePath == null) ? null : URLDecoder.decode(linkPagePath, StandardCharsets.UTF_8.name());
		if (dcodedLinkPagePath == null || !isSameHostTarget(request, dcodedLinkPagePath)) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// The cookie header is added before the redirect is sent, so it goes out on the redirect
		// response.
		setCQGeneratedConnectCookie(request, response, session);
		response.sendRedirect(dcodedLinkPagePath);		
	}
	
	private boolean isSameHostTarget(HttpServletRequest request, String target) {
		try {
			// Example: "/content/page.html" has no scheme and no authority, so it passes;
			// "//other/x" has no scheme but has an authority, so it fails.
			URI uri = new URI(target);
			if (uri.getScheme() == null) {
				return uri.getRawAuthority() == null;
			}
			String scheme = uri.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null
					&& uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			// Unparseable targets, such as one containing a raw space, are refused.
			return false;
		}
	}
	
	public void setCQGeneratedConnectCookie(HttpServletRequest request, HttpServletResponse response, String connectSession)
	{
		String cookieValue = null;
		try {
			// URL-safe Base64 without padding leaves no =, + or / in the cookie value; UTF-8 is
			// always supported by the JVM, so the catch does not fire in practice.
			cookieValue = Base64.encodeBase64URLSafeString(connectSession.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Age -1 leaves out Max-Age, making this a browser-session cookie.
		setCookie(request, response, "CQBREEZESESSION", cookieValue, -1);
	}
	
	private void setCookie(HttpServletRequest request, HttpServletResponse response,
			String name, String value, int age) {
		
		final String ctxPath = request.getContextPath();
		// An empty context path, as in a root deployment, becomes "/" so the cookie covers the
		// whole site.
		final String cookiePath = (ctxPath == null || ctxPath.length() == 0) ? "/" : ctxPath;
		
		StringBuilder header = new StringBuilder();
		header.append(name).append("=").append(value);
		header.append("; Path=").append(cookiePath);
		header.append("; HttpOnly");
		
		if (age >= 0) {
			header.append("; Max-Age=").append(age);
		}
		// Example: name CQBREEZESESSION, value abc, root context and age -1 give
		// "CQBREEZESESSION=abc; Path=/; HttpOnly"; addHeader keeps any Set-Cookie headers already
		// on the response.
		response.addHeader("Set-Cookie", header.toString());
	}
	
	public void cpsHealthCheck(SlingHttpServletRequest request, SlingHttpServletResponse response)
			throws ServletException, IOException
	{
		boolean success = false;
		StringBuffer responseString = new StringBuffer();
		responseString.append("<result>");
		responseString.append("<validationresult>");
		// Latency covers session creation and the API post; when no URL was loaded the call is
		// skipped and the figure is near zero.
		long startTime = System.currentTimeMillis();
		if(null != connectServerUrl)
		{
			 APIRequest commonInfoRequest = new APIRequest(APIName.COMMON_INFO, null, null);
			 try {
				// Any exception from creating the session or posting counts as a failure; the
				// exception is dropped and only the URL goes into reason.
				APISession connectAPISession = APIUtil.createAPISession(connectServerUrl);
				connectAPISession.apiPost(commonInfoRequest);
				success = true;
			} catch (Exception e) {
				
				reason = "problem in connecting with cps server:  " + connectServerUrl;
			}
		}
		
		if(success)
		{
			responseString.append("<status>OK</status>");
		}
		else
		{
			responseString.append("<status>FAILED</status>");
			// Shows init's message when the URL could not be loaded, or the connection message
			// when the call failed.
			responseString.append("<reason>" + reason + "</reason>");
		}
		long latency = System.currentTimeMillis() - startTime;
		
		// Stays empty if the local address lookup fails, so the component id is then just
		// CQCPSValidator.
		String ipAddress = "";
		try {
			InetAddress addr = InetAddress.getLocalHost();
			ipAddress = addr.getHostAddress();
		} catch (Exception e) {
			log.error("exception while resolving the ip adress of localhost");
		}
		
		String configInfo = "Connect server url = " + connectServerUrl;
		String componenetId = "CQCPSValidator" + ipAddress;
		
		responseString.append("<latency>" + latency + "</latency>");
		responseString.append("<componentId>" + componenetId + "</componentId>");
		responseString.append("<componentType>CQCPSValidator</componentType>");
		responseString.append("<configInfo>" + configInfo + "</configInfo>");
		responseString.append("</validationresult>");
		responseString.append("</result>");
		PrintWriter pw = response.getWriter();
		// println ends the body with a line separator; doPost sets the status after this returns.
		pw.println(responseString.toString());
		
	}
	
	

}
