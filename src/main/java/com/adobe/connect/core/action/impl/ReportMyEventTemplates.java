/*
 * Builds the list of templates a user can choose from for events or emails. It asks the Connect
 * server for the user's own templates, then appends shared templates read from the JCR repository.
 * execute opens an API session and posts the report request, with a template type derived from the
 * "template-type" parameter. It URL-encodes the text of each returned entry and passes the same
 * cq-template-list element to iterateTemplateFolder, which adds one entry per page found in a
 * repository folder. The merged XML is returned pretty-printed under "template-list".
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportMyEventTemplates implements Action {

	private static Logger logger = LoggerFactory
			.getLogger(ReportMyEventTemplates.class);

	@Override
	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException {
		// The outer catch keeps any ConnectServiceException as it is and wraps every other
		// exception as INTERNAL_ERROR, such as a missing parameter or repository node.
		try {
			logger.debug("Executing ReportMyEventTemplates");
			APISession connectAPISession;
			String connectServerUrl = (String) params
					.get("connect-server-url");
			String connectSessionId = (String) params
					.get("connect-session-id");
			// With a session id the existing Connect login is reused; without one a new session is
			// created from the server URL alone.
			if (connectSessionId != null)
			{
				connectAPISession = APIUtil.createAPISession(connectSessionId,
						connectServerUrl);
			} else {
				connectAPISession = APIUtil.createAPISession(connectServerUrl);

			}
			JackrabbitSession session = (JackrabbitSession) params
					.get("jcr-session");
			Node connectInfo = session
					.getNode(Constants.CONNECTINFO_NODE_PATH);
			// Base path of the default microsite template; the shared event and email folders are
			// looked up beneath it.
			String defaultMicrositeTemplatePath = connectInfo.getProperty(
					"defaultMicrositeTemplate").getString();
			Map<String, String[]> commandParams = new HashMap<String, String[]>();
			// Only the first value of the request parameter is used, and any value other than
			// "event" selects email templates.
			String templateType = ((String[]) params.get("template-type"))[0];

			if (templateType != null && templateType.equals("event")) {
				commandParams.put("template-type", new String[] { "template-type-event" });
			} else {
				commandParams
						.put("template-type", new String[] { "template-type-email" });

			}

			// Every failure inside this block is reported as REPOSITORY_ERROR, including API
			// errors and repository lookups.
			try {
				APIRequest reportMyEventTemplates = new APIRequest(
						APIName.REPORT_MY_CQ_TEMPLATES, null, commandParams);
				APIResult result = connectAPISession
						.apiPost(reportMyEventTemplates);

				Element resultElement = result.getResponse();
				Element templateListElement = resultElement
						.getChild("cq-template-list");

				Iterator templateItr = templateListElement.getChildren()
						.iterator();
				while (templateItr.hasNext()) {
					Element template = (Element) templateItr.next();

					Element name = template.getChild("name");
					// Encoded with URLEncoder, so a name "My Event" becomes "My+Event" and a path
					// "/a/b" becomes "%2Fa%2Fb"; entries added from the repository below are
					// encoded the same way.
					name.setText(URLEncoder.encode(name.getText(),
							"UTF-8"));

					Element path = template.getChild("path");
					path.setText(URLEncoder.encode(path.getText(),
							"UTF-8"));

					Element displayName = template.getChild("display-name");
					displayName.setText(URLEncoder.encode(
							displayName.getText(), "UTF-8"));

				}

				if (templateType != null && templateType.equals("event")) {
					iterateTemplateFolder(defaultMicrositeTemplatePath
							+ "/en/events/event/shared", templateListElement,
							session, "system");
					
				} else {
					iterateTemplateFolder(defaultMicrositeTemplatePath
							+ "/en/events/email/shared", templateListElement,
							session, "system");
					// Each child of this folder is walked as its own template folder, and its node
					// name is passed as the lang value. For example, a child "fr" yields entries
					// from ".../email/fr" tagged "fr", while the shared folder's entries are
					// tagged "system".
					String shareTemplatesPath = "/content/adobeconnect/system/templates/email";
					Node sharedTemplates = session.getNode(shareTemplatesPath);
					NodeIterator itr = sharedTemplates.getNodes();
					while (itr.hasNext()) {
						String templateLoc = itr.nextNode().getName();
						iterateTemplateFolder(shareTemplatesPath + "/"
								+ templateLoc, templateListElement, session,
								templateLoc);
					}

				}

				// The response element now holds both server and repository templates and is
				// serialized as the single response entry.
				Map<String, Object> responseMap = new HashMap<String, Object>();
				responseMap
						.put("template-list",
								new XMLOutputter(Format.getPrettyFormat())
										.outputString(resultElement));

				return responseMap;
			} catch (Exception e) {
				throw new ConnectServiceException(
						FailureCode.REPOSITORY_ERROR, e);
			}
		} catch (Exception e) {
			if (!(e instanceof ConnectServiceException)) {
				e = new ConnectServiceException(FailureCode.INTERNAL_ERROR, e);
			}
			throw (ConnectServiceException) e;

		}
	}

	/**
	 * Appends one cq-template element (name, display-name, path, lang) to templateListElement for
	 * each cq:Page child of folderPath, taking the display name from the page's
	 * jcr:content/jcr:title. Non-page children are skipped. A missing folder, jcr:content node or
	 * title property throws RepositoryException and ends the walk, leaving the entries already
	 * added in place.
	 */
	public void iterateTemplateFolder(String folderPath,
			Element templateListElement, Session session, String lang)
			throws RepositoryException {

		Node sharedTemplates = session.getNode(folderPath);

		NodeIterator itr = sharedTemplates.getNodes();
		while (itr.hasNext()) {
			Node sharedTemplateNode = itr.nextNode();

			if(!("cq:Page".equals(sharedTemplateNode
					.getPrimaryNodeType().getName()))) continue;

			String nameText = sharedTemplateNode.getName();
			String displayNameText = sharedTemplateNode.getNode("jcr:content")
					.getProperty("jcr:title").getString();
			String pathText = sharedTemplateNode.getPath();

			try {
				// If encoding fails, the values keep whatever state they had reached and the
				// failure is only logged at debug level.
				nameText = URLEncoder.encode(nameText, "UTF-8");
				displayNameText = URLEncoder.encode(displayNameText, "UTF-8");
				pathText = URLEncoder.encode(pathText, "UTF-8");
			} catch (Exception e) {
				logger.debug("Unsupported encoding UTF-8");

			}

			Element template = new Element("cq-template");

			Element name = new Element("name").setText(nameText);
			Element displayName = new Element("display-name")
					.setText(displayNameText);
			Element path = new Element("path").setText(pathText);

			Element templateLang = new Element("lang").setText(lang);

			template.addContent(name);
			template.addContent(displayName);
			template.addContent(path);
			template.addContent(templateLang);
			templateListElement.addContent(template);
		}
	}

}
