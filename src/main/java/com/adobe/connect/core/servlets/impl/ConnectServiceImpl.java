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
     * getConnectServerUrl returns the last zone looked up.
     */
    private String connectBaseUrl = null;
	
	@Override
	public APIProvider getAPIProvider(String connectSessionId, String zoneId) {

        try {
            ConnectNodeDetails connectNodeDetails = ConnectNodeDetails.getInstance();
            // Any failure here is logged without its exception. The provider then gets whatever
            // URL was last stored, or null if no lookup has succeeded.
            connectBaseUrl = connectNodeDetails.getConnectServerDetails(zoneId).getServerURL();
        } catch (Exception ex) {
            logger.error("Unable to read connect server url from repository.");
        }

		return new APIProviderImpl(connectSessionId, connectBaseUrl);
	}
    
    @Override
    public String getConnectServerUrl() {
        return connectBaseUrl;
    }
}
