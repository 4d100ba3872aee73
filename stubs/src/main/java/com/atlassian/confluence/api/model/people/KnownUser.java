package com.atlassian.confluence.api.model.people;

import com.atlassian.sal.api.user.UserKey;

/**
 * Stand-in for the Confluence API known user.
 */
public class KnownUser extends Person {

    private final String username;
    private final String displayName;

    public KnownUser(UserKey userKey, String username, String displayName) {
        super(userKey);
        this.username = username;
        this.displayName = displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }
}
