/*
 * Stand-in for the content host's replication service API (publishing to other machines).
 */
package com.day.cq.replication;

import javax.jcr.Session;

public interface Replicator {

    /**
     * Unlike the public interface's replicate, this one declares no ReplicationException.
     */
    void replicate(Session session, ReplicationActionType type, String path);
}
