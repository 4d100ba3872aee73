package com.atlassian.confluence.api.model.content;

/**
 * Stand-in for the Confluence API body of a piece of content.
 */
public final class ContentBody {

    private final ContentRepresentation representation;
    private final String value;

    private ContentBody(ContentRepresentation representation, String value) {
        this.representation = representation;
        this.value = value;
    }

    public static ContentBodyBuilder contentBodyBuilder() {
        return new ContentBodyBuilder();
    }

    public String getValue() {
        return value;
    }

    public ContentRepresentation getRepresentation() {
        return representation;
    }

    /**
     * Builds a body.
     */
    public static final class ContentBodyBuilder {
        private ContentRepresentation representation;
        private String value;

        public ContentBodyBuilder representation(ContentRepresentation representation) {
            this.representation = representation;
            return this;
        }

        public ContentBodyBuilder value(String value) {
            this.value = value;
            return this;
        }

        public ContentBody build() {
            return new ContentBody(representation, value);
        }
    }
}
