package com.atlassian.jira.testkit.client.restclient;

import com.atlassian.jira.testkit.client.EnvironmentData;
import com.atlassian.jira.testkit.client.RestApiClient;

/**
 * Stand-in for the Jira test-kit REST client of projects, {@code /rest/api/2/project}.
 */
public class ProjectClient extends RestApiClient {

    public ProjectClient(EnvironmentData environment) {
        super(environment);
    }

    public void archive(String projectKey) {
        succeeded(request().put(url("/rest/api/2/project/" + projectKey + "/archive")));
    }
}
