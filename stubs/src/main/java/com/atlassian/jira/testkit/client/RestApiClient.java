package com.atlassian.jira.testkit.client;

import com.atlassian.business.insights.utils.HttpRequest;

import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

/**
 * Stand-in for the Jira test-kit base of its clients: JSON calls to Jira as its administrator. The test-kit's own
 * resources (the backdoor) are under {@link #BACKDOOR}.
 */
public abstract class RestApiClient {

    protected static final String BACKDOOR = "/rest/testkit-test/1.0";

    protected final EnvironmentData environment;

    protected RestApiClient(EnvironmentData environment) {
        this.environment = environment;
    }

    protected RequestSpecification request() {
        return HttpRequest.basicAuthedRequest(environment.getAdminUsername(), environment.getAdminPassword());
    }

    protected String url(String path) {
        return environment.getBaseUrl() + path;
    }

    /**
     * Fails unless Jira answered with success.
     */
    public static Response succeeded(Response response) {
        if (response.statusCode() >= 300) {
            throw new AssertionError("Jira answered " + response.statusCode() + ": " + response.asString());
        }
        return response;
    }
}
