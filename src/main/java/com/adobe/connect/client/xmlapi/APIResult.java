package com.adobe.connect.client.xmlapi;

import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Reply of the conferencing server XML API: the root &lt;results&gt; element and the HTTP response headers.
 * The element is live: changes made through getResponse() show in getResultXML().
 */
public class APIResult {

    /**
     * The element is shared, not copied. Edits made through getResponse() change what
     * getResultXML() and the status getters return.
     */
    private final Element response;

    /**
     * This is null when no headers were given, and getHeader then returns null for every name.
     */
    private final Map<String, List<String>> headers;

    public APIResult(Element response) {
        this(response, null);
    }

    /**
     * @param response the detached &lt;results&gt; element
     * @param headers the response headers, may be null
     */
    public APIResult(Element response, Map<String, List<String>> headers) {
        this.response = response;
        this.headers = headers;
    }

    /**
     * @return the &lt;results&gt; element, the same instance on every call
     */
    public Element getResponse() {
        return response;
    }

    /**
     * @return the code attribute of &lt;status&gt;, e.g. "ok" or "invalid"; null when absent
     */
    public String getStatusCode() {
        // Only a direct child named status is read.
        Element status = response.getChild("status");
        return status == null ? null : status.getAttributeValue("code");
    }

    /**
     * @return the subcode attribute of &lt;status&gt;, else that of its first child element
     *         (e.g. &lt;invalid field=".." subcode="duplicate"/&gt;); null when absent
     */
    public String getStatusSubCode() {
        Element status = response.getChild("status");
        if (status == null) {
            return null;
        }
        String subCode = status.getAttributeValue("subcode");
        // The first child is used only when status has no subcode of its own. Subcodes on later
        // children are never read.
        if (subCode == null && !status.getChildren().isEmpty()) {
            subCode = ((Element) status.getChildren().get(0)).getAttributeValue("subcode");
        }
        return subCode;
    }

    /**
     * @return the current state of the response element as XML
     */
    public String getResultXML() {
        // A new outputter is used on each call, so the text shows any edits made since the last
        // call.
        return new XMLOutputter().outputString(response);
    }

    /**
     * @param name the header name, matched case-insensitively
     * @return all values of the header; null when it is absent
     */
    public List<String> getHeader(String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // This linear scan matches case-insensitively whatever map was passed in. The first
            // matching key wins.
            if (name.equalsIgnoreCase(header.getKey())) {
                return header.getValue();
            }
        }
        return null;
    }
}
