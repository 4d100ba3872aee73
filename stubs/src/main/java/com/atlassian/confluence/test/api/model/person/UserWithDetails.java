package com.atlassian.confluence.test.api.model.person;

import com.atlassian.confluence.api.model.people.KnownUser;
import com.atlassian.sal.api.user.UserKey;

/**
 * Stand-in for the Confluence test model of a user with e-mail and password.
 */
public class UserWithDetails extends KnownUser {

    private final String password;
    private final String email;

    public UserWithDetails(Long id, String username, String displayName, String password, String email, UserKey key) {
        super(key, username, displayName);
        this.password = password;
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
