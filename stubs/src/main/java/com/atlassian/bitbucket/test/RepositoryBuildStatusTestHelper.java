package com.atlassian.bitbucket.test;

import com.atlassian.bitbucket.internal.rest.build.status.InternalRestBuildStatus;
import com.atlassian.bitbucket.rest.build.RestBuildStatusSetRequest;

import io.restassured.http.Header;
import io.restassured.http.Headers;
import io.restassured.response.Response;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static com.atlassian.bitbucket.test.BitbucketRest.as;
import static com.atlassian.bitbucket.test.BitbucketRest.poll;
import static com.atlassian.bitbucket.test.BitbucketRest.succeeded;

/**
 * Stand-in for the Bitbucket functional-test helper of the build statuses of one repository's commits, as one user
 * (the admin with the admin's password; any other user's password is its name).
 */
public final class RepositoryBuildStatusTestHelper {

    private static final String PROBE_KEY = "test-setup";

    private final String projectKey;
    private final String repoSlug;
    private final String username;
    private final String password;

    public RepositoryBuildStatusTestHelper(String projectKey, String repoSlug, String username) {
        this.projectKey = projectKey;
        this.repoSlug = repoSlug;
        this.username = username;
        this.password = username.equals(DefaultFuncTestData.getAdminUser()) ? DefaultFuncTestData.getAdminPassword() : username;
    }

    /**
     * Waits until build statuses of the commit can be set and found, by setting a probe status with the key
     * {@code test-setup} until a search finds it.
     */
    public void waitForMigrationToComplete(String commitId, Duration timeout) {
        Map<String, String> probe = Map.of("key", PROBE_KEY, "state", "SUCCESSFUL", "url", "http://example.com/" + PROBE_KEY);
        Response found = poll(() -> {
            as(username, password).body(probe).post(builds(commitId));
            return as(username, password).queryParam("key", PROBE_KEY).get(builds(commitId));
        }, response -> response.statusCode() == 200, timeout.toMillis());
        succeeded(found);
    }

    /**
     * Removes the commit's build status of that key, if there is one.
     */
    public void delete(String commitId, String key) {
        Response response = as(username, password).queryParam("key", key).delete(builds(commitId));
        if (response.statusCode() != 404) {
            succeeded(response);
        }
    }

    public Response set(String commitId, RestBuildStatusSetRequest body, Header... headers) {
        return succeeded(as(username, password).headers(new Headers(headers)).body(body).post(builds(commitId)));
    }

    /**
     * The build status of the key given as {@code key} on the commit given as {@code at}; empty when there is none.
     */
    public List<InternalRestBuildStatus> searchRepository(Map<String, String> params) {
        Response response = as(username, password).queryParam("key", params.get("key")).get(builds(params.get("at")));
        return response.statusCode() == 404 ? List.of() : List.of(succeeded(response).as(InternalRestBuildStatus.class));
    }

    private String builds(String commitId) {
        return DefaultFuncTestData.getBaseURL() + "/rest/api/latest/projects/" + projectKey + "/repos/" + repoSlug + "/commits/"
                + commitId + "/builds";
    }
}
