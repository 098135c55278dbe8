/*
 * Stand-in for the content host's component API; only its type is used.
 */
package com.day.cq.wcm.api.components;

public interface Component {
}
