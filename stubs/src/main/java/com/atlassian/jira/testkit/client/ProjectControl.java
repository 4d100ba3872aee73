package com.atlassian.jira.testkit.client;

import com.google.common.collect.ImmutableMap;

/**
 * Stand-in for the Jira test-kit control of projects, through Jira's REST API.
 */
public class ProjectControl extends RestApiClient {

    public ProjectControl(EnvironmentData environment) {
        super(environment);
    }

    /**
     * Creates a business project and answers its id.
     */
    public long addProject(String name, String key, String leadUsername) {
        return succeeded(request()
                .body(ImmutableMap.of("key", key, "name", name, "lead", leadUsername, "projectTypeKey", "business"))
                .post(url("/rest/api/2/project")))
                .jsonPath().getLong("id");
    }
}
