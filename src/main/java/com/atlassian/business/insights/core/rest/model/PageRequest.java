/*
 * Immutable offset and limit pair used to ask for a page. The annotated fields let Jackson write
 * both values even though the class has no getters. Two requests are equal when both numbers
 * match: offset 20 with limit 10 equals another 20 and 10, but not 10 and 20.
 */
package com.atlassian.business.insights.core.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The offset and limit of a page of job history.
 */
public class PageRequest {

    @JsonProperty
    private final int offset;
    @JsonProperty
    private final int limit;

    @JsonCreator
    public PageRequest(@JsonProperty("offset") int offset, @JsonProperty("limit") int limit) {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageRequest)) {
            return false;
        }
        PageRequest that = (PageRequest) o;
        return offset == that.offset && limit == that.limit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(offset, limit);
    }

    @Override
    public String toString() {
        return "PageRequest{offset=" + offset + ", limit=" + limit + "}";
    }
}
