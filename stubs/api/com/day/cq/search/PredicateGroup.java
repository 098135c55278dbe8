/*
 * Stand-in for the content host's query predicates: carries the predicate map to the query builder.
 */
package com.day.cq.search;

import java.util.HashMap;
import java.util.Map;

public class PredicateGroup {

    private final Map<String, String> parameters;

    private PredicateGroup(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static PredicateGroup create(Map predicateParameterMap) {
        return new PredicateGroup(new HashMap<String, String>(predicateParameterMap));
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
