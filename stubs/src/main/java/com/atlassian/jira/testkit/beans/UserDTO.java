package com.atlassian.jira.testkit.beans;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stand-in for the Jira test-kit bean of a user, with Jira's numeric user id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDTO {

    private final boolean active;
    private final long directoryId;
    private final String displayName;
    private final String email;
    private final String key;
    private final String name;
    private final String username;
    private final Long id;

    @JsonCreator
    public UserDTO(@JsonProperty("active") boolean active,
                   @JsonProperty("directoryId") long directoryId,
                   @JsonProperty("displayName") String displayName,
                   @JsonProperty("email") String email,
                   @JsonProperty("key") String key,
                   @JsonProperty("name") String name,
                   @JsonProperty("username") String username,
                   @JsonProperty("id") Long id) {
        this.active = active;
        this.directoryId = directoryId;
        this.displayName = displayName;
        this.email = email;
        this.key = key;
        this.name = name;
        this.username = username;
        this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public Long getId() {
        return id;
    }
}
