package com.atlassian.confluence.api.model.content.id;

/**
 * Stand-in for the Confluence API id of a piece of content.
 */
public final class ContentId {

    private final long id;

    private ContentId(long id) {
        this.id = id;
    }

    /**
     * Unlike Confluence's ids, these have no equals, so two ids of one number differ.
     */
    public static ContentId of(long id) {
        return new ContentId(id);
    }

    public long asLong() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
