/*
 * Forwards an event login to the Connect API and reshapes the reply. execute builds the command
 * parameters from the request values and opens an API session: one bound to the existing Connect
 * session id when given, otherwise a fresh one. It then posts the login together with the caller's
 * session value. parseResult puts the session cookie, status codes, raw result and XML into a map.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ContentUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class EventLogin implements Action {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {

		// Creating API request
		Map<String, String[]> commandParams = new HashMap<String, String[]>();
		String login = params.get("login") != null ? ((String[]) params
				.get("login"))[0] : null;
		// login and sco-id are always sent, with a null value when absent. password and is-user
		// are sent only when present and non-empty.
		commandParams.put("login", new String[] { login });

		if (params.get("password") != null
				&& !((String[]) params.get("password"))[0]
						.isEmpty()) {
			String password = ((String[]) params.get("password"))[0];
			commandParams
					.put("password", new String[] { password });
		}

		String eventId = params.get("sco-id") != null ? ((String[]) params
				.get("sco-id"))[0] : null;
		commandParams.put("sco-id", new String[] { eventId });

		if (params.get("is-user") != null
				&& !((String[]) params.get("is-user"))[0]
						.isEmpty()) {
			String isUser = ((String[]) params.get("is-user"))[0];
			commandParams
					.put("is-user", new String[] { isUser });
		}

		// The value of the session request parameter goes to apiPost along with the command.
		String sessionId = params.get("session") != null ? ((String[]) params
				.get("session"))[0] : null;

		String connectServerUrl = (String) params
				.get("connect-server-url");
		String connectSessionId = (String) params.get("connect-session-id");

		APISession connectAPISession = null;
		if (connectSessionId != null) {
			connectAPISession = APIUtil.createAPISession(connectSessionId,
					connectServerUrl);
		} else {
			connectAPISession = APIUtil.createAPISession(connectServerUrl);
		}
		APIRequest command = new APIRequest(APIName.EVENT_LOGIN, null,
				commandParams);
		APIResult result = connectAPISession.apiPost(command, sessionId);

		return parseResult(result, connectSessionId);
	}

	/**
	 * This method is to parse APIResult.
	 * 
	 * @param result
	 *            the API result
	 * @param connectSessionId
	 * @return Map<String, Object> responseMap
	 */
	private Map<String, Object> parseResult(final APIResult result,
			final String connectSessionId) throws ConnectServiceException {
		// Calling methods and declaring variables.
		Map<String, Object> responseMap = new HashMap<String, Object>();
		Element response = result.getResponse();

		// Cookie handling runs only when a status element has code ok, compared
		// case-insensitively, and a session element exists. The code and subcode below are added
		// in every case.
		if (null != response.getChild("status")
				&& "ok".equalsIgnoreCase(response.getChild(
						"status").getAttributeValue(
						"code"))) {

			Element session = response.getChild("session");
			if (null != session) {
				// Prefers the cookie returned by this call and falls back to the incoming Connect
				// session id, which may itself be null.
				String sessionCookie = ContentUtils.getCookie(result);
				if (null == sessionCookie) {
					sessionCookie = connectSessionId;
				}
				// Writes the cookie into a nested session element, adding one if missing, so the
				// modified response carries it.
				if (null == session.getChild("session")) {
					Element child = new Element("session");
					child.setText(sessionCookie);
					session.addContent(child);
				} else {
					session.getChild("session").setText(
							sessionCookie);
				}
				responseMap.put("BREEZESESSION", sessionCookie);
			}
		}

		String statusCode = result.getStatusCode();
		responseMap.put("code", statusCode);
		responseMap.put("subcode", result.getStatusSubCode());

		// The full APIResult goes under responseLogin, next to its XML form.
		responseMap.put("responseLogin", result);

		responseMap.put("xml-response", result.getResultXML());

		return responseMap;
	}
}
