package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISessionUser;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.common.Constants;
import com.adobe.connect.core.models.CQTemplate;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.replication.Replicator;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateOrUpdateTemplate implements Action {

	/** The logger object */
	private static Logger logger = LoggerFactory
			.getLogger(CreateOrUpdateTemplate.class);

	/**
	 * Executes the step to create an AEM template on Adobe Connect .commit the
	 * changes to JCR repository and also calls the replication service
	 * 
	 * @param params
	 *            the action parameters
	 * @return Map<String, Object> responseMap
	 */
	@Override
	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {

		// Declaring variables;
		String connectSessionId = (String) params.get("connect-session-id");
		String connectServerUrl = (String) params.get("connect-server-url");
		Session jcrSession = (Session) params
				.get("jcr-session");
		Replicator replicator = (Replicator) params.get("cq-replicator");

		String name = ((String[]) params.get("name"))[0];
		String displayName = ((String[]) params.get("display-name"))[0];
		String srcPath = ((String[]) params.get("src-path"))[0];
		String tgtPath = ((String[]) params.get("tgt-path"))[0];
		String micrositeRootPath = ((String[]) params
				.get("microsite-root-path"))[0];

		APISessionUser connectAPISession = null;
		APIRequest templateUpdateCommand = null;
		APIResult result = null;
		String id = "";
		Map<String, Object> responseMap = new HashMap<String, Object>();
		// The target folder is sent to Connect with a trailing slash, for example "en/templates/".
		params.put("path", new String[] { tgtPath + "/" });

		// A template is shared unless the caller says otherwise.
		if (params.get("is-shared") == null) {
			params.put("is-shared", new String[] { "true" });
		}

		try {
			// Create an API session
			connectAPISession = APIUtil.createAPISession(connectSessionId,
					connectServerUrl);

			// Add a parameter to the params map to signal
			// APIName.CQ_TEMPLATE_UPDATE that we are adding new template
			params.put("create-new", "true");

			// Create API request
			templateUpdateCommand = new APIRequest(APIName.CQ_TEMPLATE_UPDATE,
					null, ConnectUtil.actionToCommandParams(params));
			// Execute API request
			result = connectAPISession.apiPost(templateUpdateCommand);

			// Added for any incase session expires
			if ("no-access".equals(result.getStatusCode())
					&& "no-login"
							.equals(result.getStatusSubCode())) {
				throw new ConnectServiceException(FailureCode.LOGIN_ERROR,
						"Connect Session is expired.");
			} else if ("invalid".equals(result.getStatusCode())
					&& "duplicate".equals(result.getStatusSubCode())) {
				throw new ConnectServiceException(FailureCode.DUPLICATE_NAME,
						"Template name already exists!!");
			} else if (!"ok".equals(result.getStatusCode())) {
				throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
						"Internal error");
			}

			// Continue if there was no error while creating the template
			Node connectInfo = jcrSession
					.getNode(Constants.CONNECTINFO_NODE_PATH);
			String defaultMicrositeTemplatePath = connectInfo
					.getProperty("defaultMicrositeTemplate").getString();
			String systemEmailTemplatesPath = connectInfo.getProperty(
					"systemEmailTemplates").getString();

			String absoluteSrcPath = srcPath;

			// Sources below the default microsite template or the system email templates are used
			// as absolute paths. Any other source is taken as relative to the microsite root:
			// "en/x" under "/content/a" becomes "/content/a/en/x". The check is a plain string
			// prefix.
			if (!(srcPath.startsWith(defaultMicrositeTemplatePath) || srcPath
					.startsWith(systemEmailTemplatesPath))) {
				absoluteSrcPath = micrositeRootPath + "/" + srcPath;
			}

			// Look up the new template's ID in the template list returned by
			// the update request.

			Map<String, CQTemplate> templateList = ConnectUtil
					.getTemplateList(result);

			// If Connect's list lacks the name, nothing is copied and the response carries no
			// template path.
			if (templateList.containsKey(name)) {
				// The Connect template id becomes the node name below micrositeRootPath/tgtPath.
				id = templateList.get(name).getTemplateId();
				// Create node using root path in the JCR repository and copy
				// the source template content.
				Node newNode = ContentUtils.copyNode(absoluteSrcPath,
						micrositeRootPath + "/" + tgtPath, id, jcrSession);
				responseMap.put("template-path", newNode.getPath());

				// Since we are already having node available set the template
				// id property using Node API rather than submitting a new
				// edit_template query to Adobe Connect.
				if (newNode.getNode("jcr:content") != null) {
					newNode.getNode("jcr:content").setProperty("templateId", id);
					newNode.getNode("jcr:content").setProperty("jcr:title",
							displayName);
					jcrSession.save();
				}

				// Replicate the template using Replicator API. A failed
				// replication is only logged.

				try {
					// A replication failure is not rethrown, so it does not trigger the
					// Connect-side delete below.
					ContentUtils.replicateNode(replicator, jcrSession, newNode);
				} catch (Exception exception) {
					logger.debug("Replication of template [" + id
							+ "] failed.");
				}
				try{
					// The path is URL-encoded as UTF-8 so it can be used as a redirect parameter.
					responseMap.put("redirect-to-template", URLEncoder.encode(newNode.getPath(), "UTF-8"));
				}catch(Exception exception){
					logger.debug("Unsupported encoding UTF-8");
				}
			}

		} catch (Exception exception) {
			// Every other failure, including API and query errors, is reported as REPOSITORY_ERROR
			// without its cause.
			if (!(exception instanceof ConnectServiceException)) {
				exception = new ConnectServiceException(
						FailureCode.REPOSITORY_ERROR,
						"Unable to commit JCR session to repository");
			}

			// When the conferencing server has created the template, we need
			// to delete it there if the copy, commit or replicate fails.
			if (result != null && "ok".equals(result.getStatusCode())
					&& ConnectUtil.getTemplateList(result).containsKey(name)) {
				// The original params are reused, so the delete request carries them all plus the
				// template id.
				params.put("template-id", new String[] {
						ConnectUtil.getTemplateList(result).get(name).getTemplateId() });
				templateUpdateCommand = new APIRequest(
						APIName.CQ_TEMPLATE_DELETE, null,
						ConnectUtil.actionToCommandParams(params));

				// The delete result is not checked. If this call throws, that exception replaces
				// the original one.
				result = connectAPISession.apiPost(templateUpdateCommand);
			}
			throw (ConnectServiceException) exception;
		}

		return responseMap;
	}
}
