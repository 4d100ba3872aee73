package com.atlassian.crowd.search.query.entity.restriction;

/**
 * Stand-in for a Crowd search restriction: the user name matched against a value.
 */
public final class PropertyRestriction {

    /**
     * How the value is matched.
     */
    public enum MatchMode {
        STARTS_WITH,
        CONTAINS
    }

    private final MatchMode matchMode;
    private final String value;

    public PropertyRestriction(MatchMode matchMode, String value) {
        this.matchMode = matchMode;
        this.value = value;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public String getValue() {
        return value;
    }
}
