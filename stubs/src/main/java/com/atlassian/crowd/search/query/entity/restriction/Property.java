package com.atlassian.crowd.search.query.entity.restriction;

/**
 * Stand-in for the Crowd entity property a search restricts, e.g. the user name. The stand-in's user search matches
 * user names only, so it keeps no name of the property.
 */
public final class Property {

    /**
     * Unlike Crowd's property, which answers its name and value type, this one drops the name.
     */
    public Property(String propertyName) {
    }
}
