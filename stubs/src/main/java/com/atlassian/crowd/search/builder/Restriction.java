package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

/**
 * Stand-in for the Crowd builder of search restrictions, on the user name.
 */
public final class Restriction {

    private Restriction() {
    }

    /**
     * Ignores the property, unlike Crowd, whose built restrictions keep it.
     */
    public static Restriction on(Property property) {
        return new Restriction();
    }

    public PropertyRestriction startingWith(String prefix) {
        return new PropertyRestriction(PropertyRestriction.MatchMode.STARTS_WITH, prefix);
    }

    public PropertyRestriction containing(String text) {
        return new PropertyRestriction(PropertyRestriction.MatchMode.CONTAINS, text);
    }
}
