package com.atlassian.confluence.api.model.content;

/**
 * Stand-in for the Confluence API space type, e.g. {@code global} or {@code personal}.
 */
public final class SpaceType {

    private final String type;

    public SpaceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
