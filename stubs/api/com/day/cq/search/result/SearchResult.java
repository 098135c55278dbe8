/*
 * Stand-in for the content host's query result API.
 */
package com.day.cq.search.result;

import java.util.List;

public interface SearchResult {

    List<Hit> getHits();
}
