/*
 * Holds a configurable button's label and builds its target. initModel loads the connect-info node
 * through the session, and getLink uses that node to build catalog URLs.
 */
package com.adobe.connect.core.models;

import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.models.impl.AbstractConnectComponentImpl;
import com.day.cq.wcm.api.WCMMode;

import javax.annotation.PostConstruct;
import javax.jcr.Node;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.models.annotations.Model;
import org.apache.sling.models.annotations.Optional;
import org.apache.sling.models.annotations.injectorspecific.ValueMapValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(adaptables = { org.apache.sling.api.resource.Resource.class,
		SlingHttpServletRequest.class })
public class LinkButton extends AbstractConnectComponentImpl {

	private static final Logger logger = LoggerFactory.getLogger(LinkButton.class);
	
	@ValueMapValue
	@Optional
	private String label;
	
	private Node connectInfo;
	
	@Override
	@PostConstruct
	public void initModel() {
		super.initModel();
		try {
			// If the lookup fails, the error is logged and connectInfo stays null.
			this.connectInfo = this.session.getNode(Constants.CONNECTINFO_NODE_PATH);
		}catch (Exception e){
			logger.error("Error initializing LinkButton Model. " + e);
		}
	}
	
	public String getLink() throws Exception {
		String link = this.properties.get("link", "external");
		String extLink = this.properties.get("relLink", "");
		if ("external".equals(link)){
			
			if (!extLink.startsWith("http://") && !extLink.startsWith("https://"))
			{
				return "https://" + extLink;
			}
			else
			{
				return extLink;
			}
		}
		String linkPage = "";
		if ("catalog".equals(link)){
			// catalogRelativePath is joined to "catalog.html" with no separator, so any separator
			// must already be part of the stored value.
			linkPage = this.connectInfo.getProperty("sites").getString() + "/" + this.zoneId + 
					"/" + this.accountId + "/"
					+ this.connectInfo.getProperty("catalogRelativePath").getString() + "catalog.html";
		}
		if ("registerform".equals(link)){
			linkPage = "#eventFormID";
		}
 		// Link types other than external, catalog and registerform return "".
 		return linkPage;
	}
	
	public String getLinkType()
	{
		return this.properties.get("link", "external");
	}
	
	// An unset label falls back to "Button".
	public String getLabel() {
		if (label == null)
		{
			return "Button";
		}
		return label;
	}
	
	// Returns false in edit or preview mode, and also when the request has no sco-id parameter.
	private boolean isPublishServer()
	{
		WCMMode wcmMode = WCMMode.fromRequest(request);
		if (wcmMode.equals(WCMMode.EDIT) || wcmMode.equals(WCMMode.PREVIEW)) {
			return false;
		}
		String scoId = request.getParameter("sco-id");	
		if (scoId == null) {
			return false;
		}
		return true;
	}
}
