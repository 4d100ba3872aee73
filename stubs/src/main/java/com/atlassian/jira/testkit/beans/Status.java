package com.atlassian.jira.testkit.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Jira test-kit bean of an issue status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Status {

    public String id;

    public String getId() {
        return id;
    }
}
