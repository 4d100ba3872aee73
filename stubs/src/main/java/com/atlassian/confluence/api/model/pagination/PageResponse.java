/*
 * Only a list of results is kept; Confluence's PageResponse also reports whether more pages
 * follow.
 */
package com.atlassian.confluence.api.model.pagination;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Confluence API page of results.
 */
public final class PageResponse<T> implements Iterable<T> {

    private final List<T> results;

    public PageResponse(List<T> results) {
        this.results = results;
    }

    public List<T> getResults() {
        return results;
    }

    @Override
    public Iterator<T> iterator() {
        return results.iterator();
    }
}
