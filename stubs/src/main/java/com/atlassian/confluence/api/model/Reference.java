package com.atlassian.confluence.api.model;

/**
 * Stand-in for the Confluence API reference to an object that the REST API may or may not have expanded.
 */
public final class Reference<T> {

    private final T value;

    public Reference(T value) {
        this.value = value;
    }

    public boolean existsAndExpanded() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
