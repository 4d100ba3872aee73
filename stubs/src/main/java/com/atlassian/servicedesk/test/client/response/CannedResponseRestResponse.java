package com.atlassian.servicedesk.test.client.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Jira Service Management test client's created canned response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponseRestResponse {

    private Long id;

    public Long getId() {
        return id;
    }
}
