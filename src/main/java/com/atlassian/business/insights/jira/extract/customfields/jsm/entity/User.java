/*
 * Immutable id and name pair that Jackson builds through the static getInstance factory. Because
 * the constructor is private, getInstance is the only way to make one. Unknown JSON keys are
 * ignored.
 */
package com.atlassian.business.insights.jira.extract.customfields.jsm.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A user as a Service Management user field's cell holds it: id and username.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class User {

    private final Long id;
    private final String name;

    private User(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    @JsonCreator
    public static User getInstance(@JsonProperty("id") Long id, @JsonProperty("name") String name) {
        return new User(id, name);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false. Ids and names compare with
        // null matching null; for example, two users with a null id and the name "a" are equal.
        return o instanceof User && Objects.equals(id, ((User) o).id) && Objects.equals(name, ((User) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return "User{id=" + id + ", name=" + name + "}";
    }
}
