/*
 * Stand-in for the content host's replication action types.
 */
package com.day.cq.replication;

public enum ReplicationActionType {
    /**
     * This enum has only two actions; the public enum also has DEACTIVATE, among others.
     */
    ACTIVATE, DELETE
}
