package com.atlassian.bitbucket.rest.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Bitbucket REST user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestApplicationUser {

    private Integer id;
    private String name;
    private String displayName;
    private String emailAddress;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
