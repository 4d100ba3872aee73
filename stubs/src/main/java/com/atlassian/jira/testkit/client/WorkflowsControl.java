package com.atlassian.jira.testkit.client;

import java.util.List;

/**
 * Stand-in for the Jira test-kit control of workflows, through Jira's REST API.
 */
public class WorkflowsControl extends RestApiClient {

    public WorkflowsControl(EnvironmentData environment) {
        super(environment);
    }

    /**
     * The names of all workflows.
     */
    public List<String> getWorkflows() {
        return succeeded(request().get(url("/rest/api/2/workflow"))).jsonPath().getList("name", String.class);
    }
}
