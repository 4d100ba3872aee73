package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

/**
 * Stand-in for the Crowd user properties a search can restrict.
 */
public final class UserTermKeys {

    public static final Property USERNAME = new Property("name");

    private UserTermKeys() {
    }
}
