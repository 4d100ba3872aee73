package com.atlassian.crowd.search.query.entity.restriction;

/**
 * Stand-in for a Crowd search restriction: a property matched against a value.
 */
public final class PropertyRestriction {

    /**
     * How the value is matched.
     */
    public enum MatchMode {
        STARTS_WITH,
        CONTAINS
    }

    private final Property property;
    private final MatchMode matchMode;
    private final String value;

    public PropertyRestriction(Property property, MatchMode matchMode, String value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public String getValue() {
        return value;
    }
}
