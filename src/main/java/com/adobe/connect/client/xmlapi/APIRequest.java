package com.adobe.connect.client.xmlapi;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One action of the conferencing server XML API: its name, its filters and its parameters.
 */
public class APIRequest {

    private final APIName apiName;

    private final APIFilter[] filters;

    private final Map<String, String[]> params;

    /**
     * @param apiName the action
     * @param filters the filters and sort orders, may be null
     * @param params the parameters, may be null
     */
    public APIRequest(APIName apiName, APIFilter[] filters, Map<String, String[]> params) {
        this.apiName = apiName;
        this.filters = filters;
        this.params = params;
    }

    /**
     * Request without filters; the second argument is ignored.
     *
     * @param apiName the action
     * @param filters ignored
     * @param params the parameters, may be null
     */
    public APIRequest(APIName apiName, Object filters, Map<String, String[]> params) {
        // The cast makes plain which constructor is chosen. Whatever was passed as filters is
        // dropped.
        this(apiName, (APIFilter[]) null, params);
    }

    public APIName getAPIName() {
        return apiName;
    }

    /**
     * Returns the parameters to send, never null: the given ones without those whose array is null, then one
     * parameter per filter (filter-&lt;field&gt;, filter-gte-&lt;field&gt;, filter-lte-&lt;field&gt;, filter-rows,
     * filter-start, sort-&lt;field&gt;=asc|desc).
     *
     * @return a new map of parameter name to values
     */
    public Map<String, String[]> getParams() {
        // A LinkedHashMap keeps the given parameters first and the filters after, in insertion
        // order. The caller's map is left unchanged.
        Map<String, String[]> result = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<String, String[]> param : params.entrySet()) {
                // A key whose array is null is left out rather than sent.
                if (param.getValue() != null) {
                    result.put(param.getKey(), param.getValue());
                }
            }
        }
        // Filters are added after the parameters, so a filter yielding the same name replaces that
        // parameter. Of two filters of the same kind and field, only the last is kept.
        if (filters != null) {
            for (APIFilter filter : filters) {
                // A filter whose name is null throws NullPointerException in this switch.
                switch (filter.getName()) {
                case ASC:
                    result.put("sort-" + filter.getField(), new String[] { "asc" });
                    break;
                case DESC:
                    result.put("sort-" + filter.getField(), new String[] { "desc" });
                    break;
                case ROWCOUNT:
                    // The field is ignored here; the parameter name has no field suffix.
                    result.put("filter-rows", new String[] { filter.getValue() });
                    break;
                case STARTROW:
                    result.put("filter-start", new String[] { filter.getValue() });
                    break;
                case SAME_AND_AFTER_DATE:
                    result.put("filter-gte-" + filter.getField(), new String[] { filter.getValue() });
                    break;
                case SAME_AND_BEFORE_DATE:
                    result.put("filter-lte-" + filter.getField(), new String[] { filter.getValue() });
                    break;
                case EQUALS:
                    // For example, EQUALS on field "type" with value "event" becomes
                    // filter-type=event.
                    result.put("filter-" + filter.getField(), new String[] { filter.getValue() });
                    break;
                }
            }
        }
        return result;
    }
}
