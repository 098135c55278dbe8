package com.adobe.connect.core.models;

/**
 * The Class Tag is mapped to a tag assigned to an event.
 * 
 *
 */
public class Tag {
    
    /**
     * Field names used when filtering tags; toString gives the request form, e.g. GROUP_TYPE
     * becomes "group-type".
     */
    public enum FilterFields {
        GROUP_TYPE;
    
        /**
         * 
         * {@inheritDoc}.
         * 
         * This method replaces '_' with '-' and converts to lower case
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase().replace('_', '-');
        }
    }

    /** The tag id. */
    private final String tagId;
    
    /** The group id. */
    private final String groupId;
    
    /** The tag name. */
    private final String tagName;
    
    /** The tag description. */
    private final String tagDescription;
    
    /**
     * Instantiates a new tag.
     * 
     * @param tagId the tag id
     * @param groupId the group id
     * @param tagName the tag name
     * @param tagDescription the tag description
     */
    public Tag(String tagId, String groupId, String tagName, String tagDescription) {
        // All fields are final, so a Tag cannot be changed after it is built.
        this.tagId = tagId;
        this.groupId = groupId;
        this.tagName = tagName;
        this.tagDescription = tagDescription;
    }
    
    /**
     * Gets the tag id.
     * 
     * @return the tag id
     */
    public String getTagId() {
        return tagId;
    }
    
    /**
     * Gets the group id.
     * 
     * @return the group id
     */
    public String getGroupId() {
        return groupId;
    }
    
    /**
     * Gets the tag name.
     * 
     * @return the tag name
     */
    public String getTagName() {
        return tagName;
    }
    
    /**
     * Gets the tag description.
     * 
     * @return the tag description
     */
    public String getTagDescription() {
        return tagDescription;
    }
}
