/*
 * Fetches tags from a Connect server and maps each tag element of the reply into a Tag model.
 * execute opens a session, forwards the group-type filter and an optional account id, posts a
 * TAG_LIST request and passes the result to parseTag. parseTag selects every tag element, then
 * reads its tag-id and group-id attributes and its tag-name and tag-description children using
 * XPaths compiled in the constructor. The finished list is returned under "tag-list".
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.models.Tag;
import com.adobe.connect.core.servlets.exception.ConnectServiceException;
import com.adobe.connect.core.servlets.exception.FailureCode;
import com.adobe.connect.core.util.APIUtil;
import com.adobe.connect.core.util.ConnectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FetchTagList implements Action {

    protected static final Logger log = LoggerFactory
            .getLogger(FetchTagList.class);

    /**
     * Resolved against the response root; the other four expressions are resolved against a single
     * tag element selected by this one.
     */
    private final XPath TAG_LIST_XPATH;
    private final XPath TAG_ID_XPATH;
    private final XPath GROUP_ID_XPATH;
    private final XPath TAG_NAME_XPATH;
    private final XPath TAG_DESCRIPTION_XPATH;

    /**
     * Any XPath that fails to compile is rethrown as an INTERNAL_ERROR ConnectServiceException, so
     * the action cannot be built.
     */
    public FetchTagList() throws ConnectServiceException {
        try {
            this.TAG_LIST_XPATH = XPath.newInstance("./tag-list/tag");
            this.TAG_ID_XPATH = XPath.newInstance("@tag-id");
            this.GROUP_ID_XPATH = XPath.newInstance("@group-id");
            this.TAG_NAME_XPATH = XPath.newInstance("./tag-name");
            this.TAG_DESCRIPTION_XPATH = XPath.newInstance("./tag-description");
        } catch (JDOMException e) {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                    "Exception while instantiating tag list", e);
        }
    }

    public Map<String, Object> execute(Map<String, Object> params) throws ConnectServiceException, APIException {
        
        String connectServerUrl = (String) params.get("connect-server-url");
        String connectSessionId = (String) params.get("connect-session-id");
        APISession connectAPISession = null;
        // With a session id the existing session is reused; otherwise a session is created from
        // the URL alone.
        if (connectSessionId != null) {
            connectAPISession = APIUtil.createAPISession(connectSessionId, connectServerUrl);
        } else {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }
        Map<String, String[]> commandParams = new HashMap<String, String[]>();
        // The group-type filter must already be a String array stored under the key from
        // Tag.FilterFields.GROUP_TYPE; it is forwarded as is, even when it is null.
        String[] groupTypes = (String[]) params.get(Tag.FilterFields.GROUP_TYPE.toString());
        commandParams.put(Tag.FilterFields.GROUP_TYPE.toString(), groupTypes);
        String accountId = (String)params.get("account-id");
        // Unlike group-type, account-id arrives as a single String and is wrapped into a
        // one-element array; it is left out entirely when absent.
        if(accountId != null){
            commandParams.put("account-id", new String[]{accountId});
        }
        APIRequest command = new APIRequest(APIName.TAG_LIST, null, commandParams);
        APIResult result = connectAPISession.apiPost(command);
        Map<String, Object> responseMap = new HashMap<String, Object>();
        // The status code is not checked here; a reply with no tag elements simply produces an
        // empty list.
        responseMap.put("tag-list", parseTag(result));
        return responseMap;
    }
    private List<Tag> parseTag(APIResult result)
            throws ConnectServiceException {
        List<Tag> tagList = new ArrayList<Tag>();
        try {
            // Declared outside the loop, but each iteration assigns all four, so no value from one
            // tag leaks into the next.
            String tagId = null;
            String groupId = null;
            String tagName = null;
            String tagDescription = null;
            @SuppressWarnings("unchecked")
            List<Object> list = this.TAG_LIST_XPATH.selectNodes(result.getResponse());
            // Logs the whole selected node list at info level on every call.
            log.info("response list=" + list);
            for (Object tagObj : list) {
                Element tagElement = (Element) tagObj;
                // Attributes and child elements are read through two different ConnectUtil
                // helpers, matching the @ and ./ forms of the XPaths.
                tagId = ConnectUtil.parseAttribute(this.TAG_ID_XPATH, tagElement);
                groupId = ConnectUtil.parseAttribute(this.GROUP_ID_XPATH, tagElement);
                tagName = ConnectUtil.parseField(this.TAG_NAME_XPATH, tagElement);
                tagDescription = ConnectUtil.parseField(this.TAG_DESCRIPTION_XPATH, tagElement);
                Tag tag = new Tag(tagId, groupId, tagName, tagDescription);
                // Tags are added in the order their elements appear in the response.
                tagList.add(tag);
            }
        } catch (JDOMException e) {
            // An XPath evaluation failure partway through discards any tags already parsed and
            // surfaces as INTERNAL_ERROR.
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                    "Exception while iterating through tag list", e);
        }
        return tagList;
    }

}
