package com.atlassian.jira.rest.api.issue;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stand-in for Jira's REST API bean of the body of {@code PUT /rest/api/2/issue/{key}}: {@code {"fields": {...}}}.
 */
public class IssueUpdateRequest {

    @JsonProperty
    private IssueFields fields;

    public IssueUpdateRequest fields(IssueFields fields) {
        this.fields = fields;
        return this;
    }
}
