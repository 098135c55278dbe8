/*
 * Stand-in for the content host's query builder service: runs the predicates ContentUtils builds (path,
 * N_property/.value, N_group.M_property/.value with N_group.p.or, p.limit, orderby=@prop with orderby.sort)
 * as one JCR-SQL2 query with bound values. Other predicates are ignored.
 */
package com.day.cq.search.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.ValueFactory;

import org.apache.sling.api.resource.ValueMap;
import org.apache.sling.api.wrappers.ValueMapDecorator;

import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;

public class QueryBuilderImpl implements QueryBuilder {

    /** A property predicate, at the top level or in a group (group 1). */
    private static final Pattern PROPERTY = Pattern.compile("(?:(\\d+_group)\\.)?\\d+_property");

    @Override
    public Query createQuery(PredicateGroup predicates, Session session) {
        Map<String, String> params = new TreeMap<>(predicates.getParameters());
        return () -> {
            try {
                return search(params, session);
            } catch (RepositoryException e) {
                throw new IllegalStateException("Query failed: " + params, e);
            }
        };
    }

    private static SearchResult search(Map<String, String> params, Session session) throws RepositoryException {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> conditions = new ArrayList<>();
        Map<String, List<String>> groups = new TreeMap<>();
        if (params.containsKey("path")) {
            conditions.add("n.[jcr:path] LIKE " + bind(values, params.get("path") + "/%"));
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Matcher matcher = PROPERTY.matcher(entry.getKey());
            if (matcher.matches()) {
                String condition = "n.[" + entry.getValue() + "] = " + bind(values, params.get(entry.getKey() + ".value"));
                if (matcher.group(1) == null) {
                    conditions.add(condition);
                } else {
                    groups.computeIfAbsent(matcher.group(1), g -> new ArrayList<>()).add(condition);
                }
            }
        }
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            String operator = "true".equals(params.get(group.getKey() + ".p.or")) ? " OR " : " AND ";
            conditions.add("(" + String.join(operator, group.getValue()) + ")");
        }
        StringBuilder sql = new StringBuilder("SELECT * FROM [nt:base] AS n");
        if (!conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
        }
        String orderBy = params.get("orderby");
        if (orderBy != null && orderBy.startsWith("@")) {
            sql.append(" ORDER BY n.[").append(orderBy.substring(1)).append("] ")
                    .append("desc".equalsIgnoreCase(params.get("orderby.sort")) ? "DESC" : "ASC");
        }
        javax.jcr.query.Query query = session.getWorkspace().getQueryManager()
                .createQuery(sql.toString(), javax.jcr.query.Query.JCR_SQL2);
        ValueFactory valueFactory = session.getValueFactory();
        for (Map.Entry<String, String> value : values.entrySet()) {
            query.bindValue(value.getKey(), valueFactory.createValue(value.getValue()));
        }
        // Like the content host's default, 10 hits unless p.limit says otherwise; 0 means all.
        long limit = Long.parseLong(params.getOrDefault("p.limit", "10"));
        if (limit > 0) {
            query.setLimit(limit);
        }
        List<Hit> hits = new ArrayList<>();
        for (NodeIterator nodes = query.execute().getNodes(); nodes.hasNext();) {
            hits.add(new NodeHit(nodes.nextNode()));
        }
        return () -> hits;
    }

    /**
     * Adds a bound value and returns its variable.
     */
    private static String bind(Map<String, String> values, String value) {
        String name = "v" + values.size();
        values.put(name, value);
        return "$" + name;
    }

    private static class NodeHit implements Hit {
        private final Node node;

        NodeHit(Node node) {
            this.node = node;
        }

        @Override
        public Node getNode() {
            return node;
        }

        /**
         * The node's single-valued properties as strings.
         */
        @Override
        public ValueMap getProperties() throws RepositoryException {
            // This map leaves out multi-valued properties and reads the rest as strings; the
            // public hit's map keeps them, typed.
            Map<String, Object> properties = new HashMap<>();
            for (PropertyIterator iterator = node.getProperties(); iterator.hasNext();) {
                Property property = iterator.nextProperty();
                if (!property.isMultiple()) {
                    properties.put(property.getName(), property.getString());
                }
            }
            return new ValueMapDecorator(properties);
        }
    }
}
