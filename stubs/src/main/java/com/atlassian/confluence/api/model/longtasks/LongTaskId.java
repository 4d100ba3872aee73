package com.atlassian.confluence.api.model.longtasks;

/**
 * Stand-in for the Confluence API id of a long-running task.
 */
public final class LongTaskId {

    private final String id;

    public LongTaskId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
