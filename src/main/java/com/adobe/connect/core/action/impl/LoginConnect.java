/*
 * Logs into a Connect server using the login, password and account-id arrays taken from params. It
 * returns the new session id under BREEZESESSION together with an ok status.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.util.ConnectUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to authenticate the Connect credentials. Uses Connect Login API. Does not use session.
 * 
 */
public class LoginConnect implements Action {

	private static Logger logger = LoggerFactory.getLogger(LoginConnect.class);

	public Map<String, Object> execute(Map<String, Object> params)
			throws ConnectServiceException, APIException {

		// Arrays are passed through unchanged; a missing key puts null into the login parameters.
		Map<String, String[]> cmdParams = new HashMap<String, String[]>();
		cmdParams.put("login", (String[]) params.get("login"));
		cmdParams.put("password", (String[]) params.get("password"));
		cmdParams.put("account-id", (String[]) params.get("account-id"));
		
		String connectServerUrl = (String) params.get("connect-server-url");
		String connectSessionId = ConnectUtil.loginToConnect(connectServerUrl, cmdParams);
		
		Map<String, Object> result = new HashMap<String, Object>();

		Map<String, Object> statusMap = new HashMap<String, Object>();
		// The ok status is set without further checks once loginToConnect returns a session id.
		statusMap.put("@code", "ok");

		result.put("status", statusMap);	
		result.put("BREEZESESSION", connectSessionId);

		return result;
	}
}
