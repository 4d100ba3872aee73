package com.atlassian.confluence.api.model.search;

import org.joda.time.DateTime;

/**
 * Stand-in for the Confluence API search result of a space.
 */
public final class SpaceSearchResult {

    private final String url;
    private final DateTime lastModified;

    public SpaceSearchResult(String url, DateTime lastModified) {
        this.url = url;
        this.lastModified = lastModified;
    }

    public String getUrl() {
        return url;
    }

    public DateTime getLastModified() {
        return lastModified;
    }
}
