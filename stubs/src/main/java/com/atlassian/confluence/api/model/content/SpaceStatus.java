package com.atlassian.confluence.api.model.content;

/**
 * Stand-in for the Confluence API space statuses.
 */
public enum SpaceStatus {
    CURRENT("current"),
    ARCHIVED("archived");

    private final String value;

    SpaceStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
