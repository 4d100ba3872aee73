package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.testkit.client.EnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Stand-in for the Jira test-kit REST client of issues, {@code /rest/api/2/issue}.
 */
public class IssueClient extends RestApiClient {

    public IssueClient(EnvironmentData environment) {
        super(environment);
    }

    public Issue get(String issueIdOrKey, Issue.Expand... expand) {
        return succeeded(request()
                .queryParam("expand", Arrays.stream(expand).map(Enum::name).collect(Collectors.joining(",")))
                .get(url("/rest/api/2/issue/" + issueIdOrKey)))
                .as(Issue.class);
    }

    public void update(String issueKey, IssueUpdateRequest updateRequest) {
        succeeded(request().body(updateRequest).put(url("/rest/api/2/issue/" + issueKey)));
    }
}
