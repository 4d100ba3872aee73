package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

import java.util.Optional;

/**
 * Stand-in for the Confluence API person; an anonymous person has no key.
 */
public abstract class Person {

    private final UserKey userKey;

    protected Person(UserKey userKey) {
        this.userKey = userKey;
    }

    public Optional<UserKey> optionalUserKey() {
        return Optional.ofNullable(userKey);
    }
}
