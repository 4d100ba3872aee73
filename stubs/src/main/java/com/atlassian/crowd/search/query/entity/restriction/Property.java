package com.atlassian.crowd.search.query.entity.restriction;

/**
 * Stand-in for the Crowd entity property a search restricts, e.g. the user name.
 */
public final class Property {

    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
