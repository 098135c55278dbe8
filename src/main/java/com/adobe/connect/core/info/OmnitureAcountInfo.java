/*
 * Holds a report suite id, a visitor namespace, a tracking server and an in-use flag. The
 * constructor sets them once, with no checks or defaults.
 */
package com.adobe.connect.core.info;

public class OmnitureAcountInfo {

    private String reportSuiteId;
    private String visitorNamespace;
    private String trackingServer;
    private boolean isInUse;

    /**
     * Parameters come in getter order; pVistorNamespace fills visitorNamespace.
     */
    public OmnitureAcountInfo(String pReportSuiteId, String pVistorNamespace, String pTrackingServer, boolean pIsInUse) {
        this.reportSuiteId = pReportSuiteId;
        this.visitorNamespace = pVistorNamespace;
        this.trackingServer = pTrackingServer;
        this.isInUse = pIsInUse;
    }

    public String getReportSuiteId() {
        return reportSuiteId;
    }

    public String getVisitorNamespace() {
        return this.visitorNamespace;
    }

    public String getTrackingServer() {
        return this.trackingServer;
    }

    public boolean getIsInUse() {
        return isInUse;
    }

}
