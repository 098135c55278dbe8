/*
 * Stand-in for the content host's query API.
 */
package com.day.cq.search;

import com.day.cq.search.result.SearchResult;

public interface Query {

    SearchResult getResult();
}
