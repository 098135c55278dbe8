package com.adobe.connect.client.xmlapi;

/**
 * Address of a conferencing server.
 */
public class ServerInfo {

    private final String baseUrl;

    /**
     * @param name a label of the server, not used by the requests
     * @param baseUrl the server URL, e.g. http://localhost; may be null
     */
    public ServerInfo(String name, String baseUrl) {
        this.baseUrl = baseUrl != null && baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * @return the server URL without a trailing slash
     */
    public String getBaseURLString() {
        return baseUrl;
    }
}
