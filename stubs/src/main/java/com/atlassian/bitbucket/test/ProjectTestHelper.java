package com.atlassian.bitbucket.test;

import io.restassured.response.Response;

import java.util.Map;

import static com.atlassian.bitbucket.test.BitbucketRest.asAdmin;
import static com.atlassian.bitbucket.test.BitbucketRest.url;

/**
 * Stand-in for the Bitbucket functional-test helper of projects; answers are returned, not checked.
 */
public final class ProjectTestHelper {

    private ProjectTestHelper() {
    }

    public static Response createProject(String key, String name, String description) {
        return asAdmin().body(Map.of("key", key, "name", name, "description", description)).post(url("/projects"));
    }

    public static Response getProject(String key) {
        return asAdmin().get(url("/projects/" + key));
    }

    public static Response deleteProject(String key) {
        return asAdmin().delete(url("/projects/" + key));
    }
}
