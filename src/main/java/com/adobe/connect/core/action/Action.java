/*
 * Contract for one server-side operation: it takes request parameters in a map and returns a
 * result map.
 */
package com.adobe.connect.core.action;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;

import java.util.Map;

public interface Action {
    
    Map<String,Object> execute(Map<String,Object> params)
    throws ConnectServiceException,APIException;

}
