/*
 * Clears the cache held by the ConnectNodeDetails singleton and logs the reload at info level;
 * params is ignored and execute returns null instead of a result map.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.connectdetails.ConnectNodeDetails;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigReload implements Action {
    private static Logger logger = LoggerFactory.getLogger(ConfigReload.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException {
        logger.info("Reload the config");
        ConnectNodeDetails.getInstance().clearCache();
        return null;
    }
}
