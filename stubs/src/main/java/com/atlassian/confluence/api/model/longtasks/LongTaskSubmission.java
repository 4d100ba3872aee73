package com.atlassian.confluence.api.model.longtasks;

/**
 * Stand-in for the Confluence API submission of a long-running task.
 */
public final class LongTaskSubmission {

    private final LongTaskId id;

    public LongTaskSubmission(LongTaskId id) {
        this.id = id;
    }

    public LongTaskId getId() {
        return id;
    }
}
