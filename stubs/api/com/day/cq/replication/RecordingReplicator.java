/*
 * Stand-in for the content host's replication service: replicates nothing to other machines, but logs
 * and keeps each (action type, path) it is given.
 */
package com.day.cq.replication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingReplicator implements Replicator {

    private static final Logger log = LoggerFactory.getLogger(RecordingReplicator.class);

    private final List<String> replicated = new CopyOnWriteArrayList<>();

    @Override
    public void replicate(Session session, ReplicationActionType type, String path) {
        log.info("replicate {} {}", type, path);
        replicated.add(type + " " + path);
    }

    /**
     * Each replication so far, as "ACTIVATE /path" or "DELETE /path".
     */
    public List<String> getReplicated() {
        return replicated;
    }
}
