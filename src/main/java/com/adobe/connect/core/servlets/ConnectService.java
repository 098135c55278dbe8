package com.adobe.connect.core.servlets;

/**
 * ConnectService provides access for Connect server Rest Apis
 * 
 *
 */
public interface ConnectService {

    /**
     * Returns Connect Server url
     * 
     * @return String
     */
    public String getConnectServerUrl();

    /**
     * Returns the API provider for the given Connect session and zone
     * 
     * @return APIProvider
     */
    public APIProvider getAPIProvider(String connectSessionId, String zoneId);
}
