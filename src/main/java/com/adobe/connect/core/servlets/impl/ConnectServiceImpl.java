package com.adobe.connect.core.servlets.impl;

import com.adobe.connect.core.connectdetails.ConnectNodeDetails;
import com.adobe.connect.core.servlets.APIProvider;
import com.adobe.connect.core.servlets.ConnectService;

import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connect Service Implementation
 *
 */
@Component(service = ConnectService.class, immediate = true, name = "Connect Service")
public class ConnectServiceImpl implements ConnectService {
	/**
	 * The logger is named after the ConnectService interface, not this class.
	 */
	private static Logger logger = LoggerFactory.getLogger(ConnectService.class);
    /**
     * The URL is stored per component instance and overwritten on each getAPIProvider call, so
     * getConnectServerUrl returns the last zone looked up, or null when that lookup failed.
     */
    private String connectBaseUrl = null;
	
	@Override
	public APIProvider getAPIProvider(String connectSessionId, String zoneId) {

        String serverUrl = null;
        try {
            ConnectNodeDetails connectNodeDetails = ConnectNodeDetails.getInstance();
            // On a failure the provider gets no URL, so that its calls fail instead of reaching
            // another zone's server.
            serverUrl = connectNodeDetails.getConnectServerDetails(zoneId).getServerURL();
        } catch (Exception ex) {
            logger.error("Unable to read connect server url from repository.", ex);
        }
        connectBaseUrl = serverUrl;

		return new APIProviderImpl(connectSessionId, serverUrl);
	}
    
    @Override
    public String getConnectServerUrl() {
        return connectBaseUrl;
    }
}
