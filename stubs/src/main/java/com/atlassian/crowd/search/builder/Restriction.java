package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

/**
 * Stand-in for the Crowd builder of search restrictions.
 */
public final class Restriction {

    private final Property property;

    private Restriction(Property property) {
        this.property = property;
    }

    public static Restriction on(Property property) {
        return new Restriction(property);
    }

    public PropertyRestriction startingWith(String prefix) {
        return new PropertyRestriction(property, PropertyRestriction.MatchMode.STARTS_WITH, prefix);
    }

    public PropertyRestriction containing(String text) {
        return new PropertyRestriction(property, PropertyRestriction.MatchMode.CONTAINS, text);
    }
}
