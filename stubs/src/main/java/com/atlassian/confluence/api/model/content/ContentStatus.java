package com.atlassian.confluence.api.model.content;

/**
 * Stand-in for the Confluence API content status, e.g. {@code current} or {@code draft}.
 */
public final class ContentStatus {

    public static final ContentStatus DRAFT = new ContentStatus("draft");

    private final String value;

    private ContentStatus(String value) {
        this.value = value;
    }

    public static ContentStatus of(String value) {
        return new ContentStatus(value);
    }

    public String getValue() {
        return value;
    }
}
