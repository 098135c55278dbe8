/*
 * Holds one meeting's identifier, a role, name, description, begin and end dates, and duration.
 * All are strings fixed at construction.
 */
package com.adobe.connect.core.info;

public class Meeting {
    
    private final String scoId;
    private final String meetingName;
    private final String meetingDescription;
    /**
     * Dates and duration are kept exactly as supplied. Nothing parses them or checks that the end
     * comes after the begin.
     */
    private final String meetingDateBegin;
    private final String meetingDateEnd;
    private final String meetingDuration;
    private final String meetingRole;
    
    
    /**
     * Takes the role second, before the name, although its getter comes last. Every argument is a
     * String, so a misplaced one still compiles.
     */
    public Meeting(String scoId, String meetingRole, String meetingName,String meetingDescription, String meetingDateBegin,String meetingDateEnd, String meetingDuration) {
        this.scoId = scoId;
        
        this.meetingRole = meetingRole;

        this.meetingName = meetingName;
        this.meetingDescription = meetingDescription;
        this.meetingDateBegin = meetingDateBegin;
        this.meetingDateEnd = meetingDateEnd;
        this.meetingDuration = meetingDuration;
    }

    public String getScoId() {
        return scoId;
    }

    public String getMeetingName() {
        return meetingName;
    }

    public String getMeetingDescription() {
        return meetingDescription;
    }

    public String getMeetingDateBegin() {
        return meetingDateBegin;
    }

    public String getMeetingDateEnd() {
        return meetingDateEnd;
    }
    
    public String getMeetingDuration() {
        return meetingDuration;
    }
    
    public String getMeetingRole() {
        return meetingRole;
    }
}
