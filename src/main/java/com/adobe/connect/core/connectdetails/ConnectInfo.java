package com.adobe.connect.core.connectdetails;

/**
 * Server details of one zone, as cached by ConnectNodeDetails.
 */
public class ConnectInfo {

    /** Base URL of the conferencing server. */
    private final String serverURL;

    /** Cookie prefix of the conferencing server's cluster; session cookies start with it. */
    private final String dbPrefix;

    /**
     * Both values are stored as given, without trimming or trailing-slash handling.
     */
    public ConnectInfo(String serverURL, String dbPrefix) {
        this.serverURL = serverURL;
        this.dbPrefix = dbPrefix;
    }

    public String getServerURL() {
        return serverURL;
    }

    public String getDbPrefix() {
        return dbPrefix;
    }
}
