package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.beans.Status;
import com.google.common.collect.ImmutableMap;

/**
 * Stand-in for the Jira test-kit control of issue statuses, through the test-kit backdoor.
 */
public class StatusControl extends RestApiClient {

    public StatusControl(EnvironmentData environment) {
        super(environment);
    }

    public Status createStatus(String name, String description) {
        return succeeded(request().body(ImmutableMap.of("name", name, "description", description))
                .post(url(BACKDOOR + "/status"))).as(Status.class);
    }

    public void deleteStatus(long id) {
        succeeded(request().delete(url(BACKDOOR + "/status/" + id)));
    }
}
