/*
 * Sling model for a page, adapted from a resource or a request and cached per adaptable, that sets
 * up page language, framing headers and error redirects when it is constructed. After the base
 * initialization fills in the shared request state, it picks a language from the event named by
 * sco-id or from the request locale and publishes it as the "pageLang" request attribute. On
 * non-author instances it adds Content-Security-Policy and X-FRAME-OPTIONS headers from the
 * account's framing settings. It then looks the event up again and redirects to the error page
 * when the event's status or name calls for it.
 */
package com.adobe.connect.core.models;

import com.adobe.connect.core.info.AccountXFrameOptions;
import com.adobe.connect.core.models.impl.AbstractConnectComponentImpl;
import com.adobe.connect.core.models.impl.EventInfoImpl;

import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.injectorspecific.SlingObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class PageModel represents potentially any page
 *
 */
@Model(adaptables = {Resource.class,  SlingHttpServletRequest.class }, cache=true)
public class PageModel extends AbstractConnectComponentImpl {
	
	/** The logger. */
	private static final Logger logger = LoggerFactory.getLogger(PageModel.class);
	
	/** Page language */
	private String pageLang = "en_US";
	
	private static final String SAMEORIGIN = "0";
	
	private static final String ALLOWFROM = "1";

	private static final String ALLOWFROM_DELIMITER = " ";

	private String fromOrigin = "";
		
	@SlingObject	
	private SlingHttpServletResponse response;

    @Override
    @PostConstruct
	public void initModel() {
		// This must run first, because every step below reads scoId, apiProvider, accountId,
		// zoneId and isAuthor, which the base method sets.
		super.initModel();
		// One try covers both language and headers, so an exception from setPageLang (for example
		// an event with a null language) also skips addHeaders.
		try {
			if (scoId != null) {
				EventInfoImpl eventInfo = apiProvider.getEvent(scoId);
				if (eventInfo != null) {
				    // With no event found, pageLang keeps its "en_US" default and no request
				    // attribute is set.
				    setPageLang(eventInfo.getLang());
				}
			} else {
			    // Locale.toString already yields underscore forms such as "en_US", which
			    // setPageLang passes through unchanged.
			    setPageLang(request.getLocale().toString());
			}
			addHeaders();
		} catch (Exception e) {
			logger.error("Error in fetching lang with sco-id=" + scoId);
		}

		// This second lookup runs even when the first block failed, so the redirect checks do not
		// depend on language or header setup succeeding.
		if (scoId != null) {
			try {
				EventInfoImpl eventInfo = apiProvider.getEvent(scoId);

				if (eventInfo != null && eventInfo.getScoId() != null) {
				    String accountParams = "";
				    // Both ids must be known; with accountId 7 and zoneId 3 the suffix is
				    // "&accountId=7&zoneId=3".
				    if (zoneId != null && accountId != null) {
				        accountParams = "&accountId=" + accountId + "&zoneId=" + zoneId;
				    }
	                // The checks run in order and only the first match redirects, so a cancelled
	                // event with no name goes to "cancelled", not "not-published".
	                if ("cancelled".equals(eventInfo.getEventStatus())) {
	                    response.sendRedirect("/content/adobeconnect/system/error.html?error=cancelled" + accountParams);
	                } else if ("access-denied".equals(eventInfo.getEventStatus())) {
	                    response.sendRedirect("/content/adobeconnect/system/error.html?error=access-denied" + accountParams);
	                } else if (eventInfo.getName() == null) {
	                    response.sendRedirect("/content/adobeconnect/system/error.html?error=not-published" + accountParams);
	                }
                }

			} catch (Exception e) {
				// Failures from sendRedirect are logged here along with lookup failures.
				logger.error("Error in fetching event info with sco-id=" + scoId);
			}
		}

	}

	/**
	 * Get the current page language
	 * @return Lang
	 */
	public String getPageLang() {
		return pageLang;
	}

	// Rewrites a hyphenated tag to underscore form with an uppercased rest: "en-us" splits into
	// "en" and "us" and becomes "en_US", while "zh-hant-tw" becomes "zh_HANT-TW" because the split
	// stops after two parts. The result goes both to the field and to the request attribute that
	// the base initModel of later models reads.
	private void setPageLang(String lang) {
	    String[] loc;
        if (lang.contains("-")) {
          loc = lang.split("-", 2);
          lang =  loc[0] + "_" + loc[1].toUpperCase();
        }
        request.setAttribute("pageLang", lang);
        this.pageLang = lang;
	}

	private void addHeaders() {
    try {
        if (!isAuthor && accountId != null) {
          AccountXFrameOptions accountXFrameOptions = this.apiProvider.getAccountXFrameOptions(accountId);
          boolean enableXFrame = accountXFrameOptions.isEnableXFrame();

           // With A as the publish URI, B as the account URI and custom URIs "C D", the custom
           // branch sends "frame-ancestors A B C D" and whitelists the four tokens; otherwise only
           // A and B are used.
           if (enableXFrame) {
            String allowFrom = accountXFrameOptions.getAllowFrom();
            String allowFromURI = accountXFrameOptions.getAllowFromURI();
            String cqServerURI = accountXFrameOptions.getCqPublishURI();
            // accountURI will be the displayName uri
            String accountURI = accountXFrameOptions.getAccountURI();

            // default white list
            String defaultAllowFromURI = cqServerURI.concat(ALLOWFROM_DELIMITER).concat(accountURI);
            List<String> xframeWhitelist;
            // if use customized allowfrom uri
            if (ALLOWFROM.equals(allowFrom)) {
              allowFromURI = defaultAllowFromURI.concat(ALLOWFROM_DELIMITER).concat(allowFromURI);
              // Splitting on runs of whitespace lets entries separated by several spaces still
              // count as one boundary.
              xframeWhitelist = Arrays.asList(allowFromURI.split("\\s+"));
              response.addHeader("Content-Security-Policy", "frame-ancestors " + allowFromURI);
            } else {
              xframeWhitelist = Arrays.asList(defaultAllowFromURI.split("\\s+"));
              response.addHeader("Content-Security-Policy", "frame-ancestors " + defaultAllowFromURI);
            }

            // The header is added only when the parameter exactly equals one whitelist entry,
            // compared case-sensitively.
            String fromOrigin = request.getParameter("from-origin");
            if (fromOrigin != null && xframeWhitelist.contains(fromOrigin)) {
                response.addHeader("X-FRAME-OPTIONS", "ALLOW-FROM " + fromOrigin);
            } 
          }
        }
      } catch (Exception e) {
        logger.error("Error in Setting headers in publish mode.");
      }
	}

	// Prefers the from-origin request parameter and otherwise falls back to the field; the
	// parameter is not checked against the whitelist here.
	public String getFromOrigin() {
	    String fromOriginParam = request.getParameter("from-origin");
	    if (fromOriginParam == null) {
	        return this.fromOrigin;
	    } else {
	        return fromOriginParam;
	    }
	}
}
