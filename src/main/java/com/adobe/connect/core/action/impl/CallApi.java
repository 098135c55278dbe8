/*
 * Pass-through that invokes any named XML API call with parameters supplied by the caller and
 * returns the raw reply XML under "xml-response".
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.util.APIUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallApi implements Action {
    private static Logger logger = LoggerFactory.getLogger(CallApi.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException {

        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");
        String apiNameStr = ((String[]) params.get("api-name"))[0];
        // The name is uppercased and its hyphens become underscores to match an enum constant, so
        // "foo-bar" becomes FOO_BAR; a name with no matching constant makes valueOf throw
        // IllegalArgumentException.
        APIName apiName = APIName.valueOf(apiNameStr.toUpperCase().replace("-", "_"));
        Map<String, String[]> cmdParams = new HashMap<String, String[]>();

        if (params.containsKey("param-name")) {
            String[] paramKeys = (String[]) params.get("param-name");
            String[] paramVals = (String[]) params.get("param-val");
            // param-name and param-val are parallel arrays paired by index, so param-val needs at
            // least as many entries as param-name; a repeated name keeps only its last value.
            for (int i = 0; i < paramKeys.length; i++) {
                cmdParams.put(paramKeys[i], new String[] { paramVals[i] });
            }
        }

        APIResult result = APIUtil.executeApi(connectServerUrl, connectSessionId, apiName, null, cmdParams);
        Map<String, Object> responseMap = new HashMap<String,Object>();
        responseMap.put("xml-response", result.getResultXML());

        return responseMap;
    }

}
