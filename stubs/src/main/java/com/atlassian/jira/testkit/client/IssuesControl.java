package com.atlassian.jira.testkit.client;

import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Jira test-kit control of issues, through Jira's REST API; only setting the updated date goes
 * through the test-kit backdoor.
 */
public class IssuesControl extends RestApiClient {

    public IssuesControl(EnvironmentData environment) {
        super(environment);
    }

    /**
     * Creates an issue of the project's first standard issue type.
     */
    public IssueCreateResponse createIssue(String projectKey, String summary) {
        return createIssue(projectKey, summary, null, null, null, defaultIssueType(projectKey));
    }

    public IssueCreateResponse createIssue(String projectKey, String summary, String assigneeUsername) {
        return createIssue(projectKey, summary, null, assigneeUsername, null, defaultIssueType(projectKey));
    }

    public IssueCreateResponse createIssue(String projectKey, String summary, String description, String assigneeUsername,
                                           String priorityName, String issueTypeName) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("project", ImmutableMap.of("key", projectKey));
        fields.put("summary", summary);
        fields.put("issuetype", ImmutableMap.of("name", issueTypeName));
        if (description != null) {
            fields.put("description", description);
        }
        if (assigneeUsername != null) {
            fields.put("assignee", ImmutableMap.of("name", assigneeUsername));
        }
        if (priorityName != null) {
            fields.put("priority", ImmutableMap.of("name", priorityName));
        }
        return createIssue(fields);
    }

    /**
     * Creates an issue with the fields as Jira's REST API takes them.
     */
    public IssueCreateResponse createIssue(Map<String, Object> fields) {
        return succeeded(request().body(ImmutableMap.of("fields", fields)).post(url("/rest/api/2/issue")))
                .as(IssueCreateResponse.class);
    }

    public void archiveIssue(String issueKey) {
        succeeded(request().put(url("/rest/api/2/issue/" + issueKey + "/archive")));
    }

    /**
     * Sets when the issue was last updated.
     */
    public void changeUpdated(String issueKey, Instant updated) {
        succeeded(request().body(ImmutableMap.of("updated", updated.toEpochMilli()))
                .put(url(BACKDOOR + "/issues/" + issueKey + "/updated")));
    }

    public void setDescription(String issueKey, String description) {
        succeeded(request().body(ImmutableMap.of("fields", ImmutableMap.of("description", description)))
                .put(url("/rest/api/2/issue/" + issueKey)));
    }

    public void addLabel(String issueKey, String label) {
        succeeded(request().body(ImmutableMap.of("update", ImmutableMap.of("labels", List.of(ImmutableMap.of("add", label)))))
                .put(url("/rest/api/2/issue/" + issueKey)));
    }

    public void transitionIssue(String issueKey, int transitionId) {
        succeeded(request().body(ImmutableMap.of("transition", ImmutableMap.of("id", String.valueOf(transitionId))))
                .post(url("/rest/api/2/issue/" + issueKey + "/transitions")));
    }

    private String defaultIssueType(String projectKey) {
        return succeeded(request().get(url("/rest/api/2/issue/createmeta/" + projectKey + "/issuetypes")))
                .jsonPath().getString("values.find { !it.subtask }.name");
    }
}
