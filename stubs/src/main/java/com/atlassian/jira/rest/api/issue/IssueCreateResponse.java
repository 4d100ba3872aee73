package com.atlassian.jira.rest.api.issue;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for Jira's REST API bean of the answer to {@code POST /rest/api/2/issue}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueCreateResponse {

    public String id;
    public String key;

    public String id() {
        return id;
    }

    public String key() {
        return key;
    }
}
