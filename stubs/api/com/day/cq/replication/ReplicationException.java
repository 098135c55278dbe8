/*
 * Stand-in for the content host's replication failure.
 */
package com.day.cq.replication;

public class ReplicationException extends Exception {

    public ReplicationException(String message) {
        super(message);
    }
}
