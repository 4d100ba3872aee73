package com.atlassian.jira.testkit.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Jira test-kit bean of a field screen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Screen {

    public long id;
    public String name;

    public String getName() {
        return name;
    }
}
