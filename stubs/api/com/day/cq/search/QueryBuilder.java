/*
 * Stand-in for the content host's query builder service API.
 */
package com.day.cq.search;

import javax.jcr.Session;

public interface QueryBuilder {

    Query createQuery(PredicateGroup predicates, Session session);
}
