package com.atlassian.confluence.api.model.content;

import java.util.Arrays;

/**
 * Stand-in for the Confluence API content types.
 */
public enum ContentType {
    /**
     * Confluence also has an attachment type, which this stub lacks.
     */
    PAGE("page"),
    BLOG_POST("blogpost"),
    COMMENT("comment");

    private final String type;

    ContentType(String type) {
        this.type = type;
    }

    /**
     * The type as the REST API writes it.
     */
    public String getType() {
        return type;
    }

    public static ContentType of(String type) {
        return Arrays.stream(values()).filter(value -> value.type.equals(type)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown content type " + type));
    }
}
