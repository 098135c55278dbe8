package com.adobe.connect.client.xmlapi;

/**
 * One filter or sort order of a list action. APIRequest turns it into a request parameter.
 */
public class APIFilter {

    /**
     * All three fields are set once. Which of field and value are read depends on name; see
     * APIRequest.getParams().
     */
    private final String field;

    private final APIFilterName name;

    private final String value;

    /**
     * @param field the field filtered or sorted on; null for ROWCOUNT and STARTROW
     * @param name the kind of filter
     * @param value the value compared with; null for ASC and DESC
     */
    public APIFilter(String field, APIFilterName name, String value) {
        this.field = field;
        this.name = name;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public APIFilterName getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
