/*
 * Fetches the signed-in user's meeting list from the Connect XML API and returns it under the
 * "meeting-list" key. The constructor compiles the XPath expressions once. execute opens a
 * session, posts a request with no parameters, logs the raw XML reply and passes it to
 * parseMeetingList. That method reads one Meeting from each meeting element, keeping every field
 * as the raw string found in the reply.
 */
package com.adobe.connect.core.action.impl;

import com.adobe.connect.client.xmlapi.APIException;
import com.adobe.connect.client.xmlapi.APIName;
import com.adobe.connect.client.xmlapi.APIRequest;
import com.adobe.connect.client.xmlapi.APIResult;
import com.adobe.connect.client.xmlapi.APISession;
import com.adobe.connect.core.action.Action;
import com.adobe.connect.core.info.Meeting;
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

public class FetchMyMeetings implements Action
{
    
    /**
     * Shared by all instances; it logs the full response at info level on every call.
     */
    protected final static Logger log = LoggerFactory.getLogger(FetchMyMeetings.class);
    /**
     * The list path is evaluated against the response root; every other path is evaluated against
     * a single meeting element.
     */
    private final XPath MEETING_LIST_XPATH;
    private final XPath SCO_ID_XPATH;
    private final XPath MEETING_ROLE;
    private final XPath MEETING_NAME_XPATH;
    private final XPath MEETING_DESCRIPTION_XPATH;
    private final XPath MEETING_DATE_BEGIN;
    private final XPath MEETING_DATE_END;
    private final XPath MEETING_DURATION;

    public FetchMyMeetings() throws ConnectServiceException
    {
        try
        {
            MEETING_LIST_XPATH = XPath
                .newInstance("./my-meetings/meeting");
            SCO_ID_XPATH = XPath.newInstance("@sco-id");
            // The permission-id attribute is what fills the meeting role passed to Meeting.
            MEETING_ROLE = XPath.newInstance("@permission-id");
            MEETING_NAME_XPATH = XPath.newInstance("./name");
            MEETING_DESCRIPTION_XPATH = XPath.newInstance("./description");
            MEETING_DATE_BEGIN = XPath.newInstance("./date-begin");
            MEETING_DATE_END = XPath.newInstance("./date-end");
            MEETING_DURATION = XPath.newInstance("./duration");
            
        }
        catch (JDOMException e)
        {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                "Exception while instantiating meeting list", e);
        }
    }
    
    @Override
    public Map<String, Object> execute(Map<String, Object> params)
        throws ConnectServiceException, APIException
    {
        String connectServerUrl = (String)params.get("connect-server-url");
        String connectSessionId = (String)params.get("connect-session-id");

        // Reuses the given session id when present, otherwise opens a session from the server URL
        // alone.
        APISession connectAPISession = null;
        if (connectSessionId != null)
        {
            connectAPISession = APIUtil.createAPISession(connectSessionId,
                connectServerUrl);
        }
        else
        {
            connectAPISession = APIUtil.createAPISession(connectServerUrl);
        }

        // Left empty: the request carries no parameters and no filters, so the list depends only
        // on the session.
        Map<String, String[]> commandParams = new HashMap<String, String[]>();
 
        

        APIRequest command = new APIRequest(APIName.REPORT_MY_MEETINGS,
            null, commandParams);

        APIResult result = connectAPISession.apiPost(command);

        log.info("*** Response from Connect:\n" + result.getResultXML());
        
        Map<String, Object> responseMap = new HashMap<String, Object>();
        
        // The map holds only the list; status code and subcode from the result are not copied into
        // it.
        responseMap.put("meeting-list", parseMeetingList(result));
        
        return responseMap;
        
    }
    
    /**
     * selectNodes returns a raw List, hence the unchecked suppression and the Element cast in the
     * loop.
     */
    @SuppressWarnings("unchecked")
    private List<Meeting> parseMeetingList(APIResult result)
        throws ConnectServiceException
    {
        List<Meeting> meetingList = new ArrayList<Meeting>();
        
        try
        {
            // Declared once and overwritten on every iteration, so each Meeting receives only its
            // own element's values.
            String scoId = null;
            String meetingRole = null;
            String meetingName = null;
            String meetingDescription = null;
            String meetingDateBegin = null;
            String meetingDateEnd = null;
            String meetingDuration = null;

            // No matching elements yields an empty list rather than an error.
            List list = MEETING_LIST_XPATH.selectNodes(result.getResponse());
            log.info("response list="+list);
            for (Object meetingObject : list)
            {
                Element meetingElement = (Element)meetingObject;
                
                scoId = ConnectUtil.parseAttribute(SCO_ID_XPATH, meetingElement);
                meetingRole = ConnectUtil.parseAttribute(MEETING_ROLE, meetingElement );
            	meetingName = ConnectUtil.parseField(MEETING_NAME_XPATH, meetingElement);
            	meetingDescription = ConnectUtil.parseField(MEETING_DESCRIPTION_XPATH, meetingElement);
            	meetingDateBegin = ConnectUtil.parseField(MEETING_DATE_BEGIN, meetingElement);
            	meetingDateEnd = ConnectUtil.parseField(MEETING_DATE_END, meetingElement);
            	meetingDuration = ConnectUtil.parseField(MEETING_DURATION, meetingElement);
            	
            	// Dates and duration are passed through as unparsed text, in the order id, role,
            	// name, description, begin, end, duration.
            	Meeting meeting = new Meeting(scoId, meetingRole, meetingName, meetingDescription, meetingDateBegin, meetingDateEnd, meetingDuration);
                meetingList.add(meeting);
            	
            }
            return meetingList;
        }
        catch (JDOMException e)
        {
            throw new ConnectServiceException(FailureCode.INTERNAL_ERROR,
                "Exception while iterating through tag list", e);
        }
    }
}
