/*
 * Acknowledges a calendar-invite request without doing any work: each call returns a map whose
 * "status" entry is a nested map with "@code" set to "ok".
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalendarInvite implements Action{
    private static Logger logger = LoggerFactory.getLogger(CalendarInvite.class);
    
    @Override
    public Map<String, Object> execute(Map<String, Object> params)
            throws ConnectServiceException, APIException {
        Map<String,Object> result = new HashMap<String,Object>();
        Map<String,Object> statusMap = new HashMap<String,Object>();
        // params is never read, so the reply is the same for any input.
        statusMap.put("@code","ok");
        result.put("status", statusMap);
        
        return result;
    }
}
