/*
 * Holds one user row as an immutable value with no getters, so it is read only through equals,
 * hashCode and toString. All five fields may be null.
 */
package com.atlassian.business.insights.jira.extract.user;

import java.util.Objects;

/**
 * A user as the users file holds it.
 */
public final class UserDocument {

    private final String instanceUrl;
    private final Long id;
    private final String name;
    private final String fullName;
    private final String email;

    public UserDocument(String instanceUrl, Long id, String name, String fullName, String email) {
        this.instanceUrl = instanceUrl;
        this.id = id;
        this.name = name;
        this.fullName = fullName;
        this.email = email;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserDocument)) {
            return false;
        }
        UserDocument that = (UserDocument) o;
        // Two users are equal only when all five fields match, with null matching null; the same
        // id with a different email is unequal.
        return Objects.equals(instanceUrl, that.instanceUrl) && Objects.equals(id, that.id) && Objects.equals(name, that.name)
                && Objects.equals(fullName, that.fullName) && Objects.equals(email, that.email);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceUrl, id, name, fullName, email);
    }

    @Override
    public String toString() {
        // Lists instanceUrl last, unlike the field order.
        return "UserDocument{id=" + id + ", name=" + name + ", fullName=" + fullName + ", email=" + email + ", instanceUrl="
                + instanceUrl + "}";
    }
}
