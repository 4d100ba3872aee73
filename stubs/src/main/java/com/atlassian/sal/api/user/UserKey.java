package com.atlassian.sal.api.user;

/**
 * Stand-in for the Atlassian SAL user key: a user's stable key.
 */
public final class UserKey {

    private final String stringValue;

    public UserKey(String stringValue) {
        this.stringValue = stringValue;
    }

    public static UserKey fromLong(long key) {
        return new UserKey(String.valueOf(key));
    }

    public String getStringValue() {
        return stringValue;
    }
}
