package com.atlassian.confluence.api.model.link;

/**
 * Stand-in for a Confluence API link: a path relative to the base URL.
 */
public final class Link {

    private final String path;

    public Link(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
