package com.atlassian.jira.testkit.beans;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Jira test-kit bean of a field as {@code GET /rest/api/2/field} lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomFieldResponse {

    public String id;
    public String name;

    public String getName() {
        return name;
    }
}
