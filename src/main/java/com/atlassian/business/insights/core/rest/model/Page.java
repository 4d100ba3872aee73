/*
 * Generic page of values holding its size, offset and limit, whether it is the last page, and the
 * request for the next page. Jackson builds it through the annotated constructor and ignores
 * unknown keys.
 */
package com.atlassian.business.insights.core.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of {@code GET /history}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Page<T> {

    private final int size;
    private final int offset;
    private final int limit;
    /**
     * Read from and written to the JSON key isLastPage, not lastPage, because both the constructor
     * parameter and the getter name it that way.
     */
    private final boolean lastPage;
    private final PageRequest nextPageRequest;
    private final List<T> values;

    @JsonCreator
    public Page(@JsonProperty("size") int size,
                @JsonProperty("offset") int offset,
                @JsonProperty("limit") int limit,
                @JsonProperty("isLastPage") boolean lastPage,
                @JsonProperty("nextPageRequest") PageRequest nextPageRequest,
                @JsonProperty("values") List<T> values) {
        this.size = size;
        this.offset = offset;
        this.limit = limit;
        this.lastPage = lastPage;
        this.nextPageRequest = nextPageRequest;
        this.values = values;
    }

    public int getSize() {
        return size;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Without this annotation, Jackson would name the property lastPage after the is-prefixed
     * getter, and the written key would not match the one the constructor reads.
     */
    @JsonProperty("isLastPage")
    public boolean isLastPage() {
        return lastPage;
    }

    public PageRequest getNextPageRequest() {
        return nextPageRequest;
    }

    public List<T> getValues() {
        return values;
    }
}
