/*
 * Renames a template both in the repository and on the Connect server. execute decodes the new
 * name and sets it as the jcr:title of the page's jcr:content. It then sends CQ_TEMPLATE_UPDATE
 * with that value as both name and display name. Only when the server answers "ok" does it save
 * the session and replicate the changed node; on success it returns an empty map.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ConnectUtil;
import com.adobe.connect.core.util.ContentUtils;
import com.day.cq.replication.Replicator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateTemplate implements Action {

	private static Logger logger = LoggerFactory
			.getLogger(UpdateTemplate.class);

	@Override
	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {
		Session jcrSession = (Session) params
				.get("jcr-session");
		Replicator replicator = (Replicator) params
				.get("cq-replicator");

		String templateId = ((String[]) params.get("template-id"))[0];
		String name;
		try {
			// The name arrives URL-encoded, so "My+Event" or "My%20Event" decodes to "My Event".
			// The raw value is used if decoding raises UnsupportedEncodingException.
			name = URLDecoder.decode(((String[]) params.get("name"))[0],
					StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			name = ((String[]) params.get("name"))[0];
		}
		
		String srcPath = ((String[]) params.get("src-path"))[0];
		Map<String, Object> responseMap = new HashMap<String, Object>();
		Map<String, Object> cmdParams = new HashMap<String, Object>();

		try {

			Node templateNode = jcrSession.getNode(srcPath + "/jcr:content");
			templateNode.setProperty("jcr:title", name);

			cmdParams.put("template-id", templateId);
			cmdParams.put("name", name);
			cmdParams.put("display-name", name);
			// The CSRF token and cookie are forwarded only when the caller supplied them.
			if (params.containsKey("csrf-token"))
				cmdParams.put("csrf-token", params.get("csrf-token"));
			if (params.containsKey("csrf-cookie"))
				cmdParams.put("csrf-cookie", params.get("csrf-cookie"));
			APIResult result = APIUtil.executeApi((String) params.get("connect-server-url"),
					(String) params.get("connect-session-id"), APIName.CQ_TEMPLATE_UPDATE, null,
					ConnectUtil.actionToCommandParams(cmdParams));
			// A non-ok status throws before the save, so this action does not persist the title
			// change.
			if (!"ok".equals(result.getStatusCode())) {
				throw new ConnectServiceException(FailureCode.API_ERROR,
						"Unable to rename the template on the conferencing server");
			}

			jcrSession.save();

			ContentUtils.replicateNode(replicator, jcrSession, templateNode);

			return responseMap;
		} catch (Exception e) {
			// Other exceptions become REPOSITORY_ERROR with a fixed message. A
			// ConnectServiceException, including the API failure above, passes through unchanged.
			if (!(e instanceof ConnectServiceException))
				e = new ConnectServiceException(
						FailureCode.REPOSITORY_ERROR,
						"Unable to commit JCR session to repository");
			throw (ConnectServiceException) e;
		}

	}

}
