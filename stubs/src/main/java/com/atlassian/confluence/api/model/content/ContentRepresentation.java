package com.atlassian.confluence.api.model.content;

import java.util.Arrays;

/**
 * Stand-in for the Confluence API representations of a body.
 */
public enum ContentRepresentation {
    /**
     * Only three representations here; Confluence also has others, such as view and editor.
     */
    WIKI("wiki"),
    STORAGE("storage"),
    PLAIN("plain");

    private final String representation;

    ContentRepresentation(String representation) {
        this.representation = representation;
    }

    public String getRepresentation() {
        return representation;
    }

    /**
     * The representation of that name, or null for one not known here.
     */
    public static ContentRepresentation of(String representation) {
        return Arrays.stream(values()).filter(value -> value.representation.equals(representation)).findFirst().orElse(null);
    }
}
