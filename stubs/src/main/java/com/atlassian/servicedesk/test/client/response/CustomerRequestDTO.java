package com.atlassian.servicedesk.test.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Jira Service Management test client's customer request, as {@code POST /rest/servicedeskapi/request}
 * answers it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomerRequestDTO {

    private Long issueId;
    private String issueKey;

    public Long getIssueId() {
        return issueId;
    }

    public String getIssueKey() {
        return issueKey;
    }
}
