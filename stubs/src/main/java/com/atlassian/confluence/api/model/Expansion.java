package com.atlassian.confluence.api.model;

/**
 * Stand-in for the Confluence API expansion: a dotted property path the REST API should expand.
 */
public final class Expansion {

    private final String path;

    public Expansion(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
