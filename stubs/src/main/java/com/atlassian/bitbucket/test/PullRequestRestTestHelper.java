package com.atlassian.bitbucket.test;

import io.restassured.response.Response;

import net.sf.json.JSONObject;

import static com.atlassian.bitbucket.test.BitbucketRest.as;
import static com.atlassian.bitbucket.test.BitbucketRest.url;

/**
 * Stand-in for the Bitbucket functional-test REST helper of pull request comments; answers are returned, not checked.
 */
public final class PullRequestRestTestHelper {

    private PullRequestRestTestHelper() {
    }

    /**
     * Comments on the pull request with the body as given.
     *
     * @param text the comment's text, also in the body
     */
    public static Response createComment(String projectKey, String slug, long pullRequestId, String user, String password,
                                         JSONObject body, String text) {
        return as(user, password).body(body.toString())
                .post(url("/projects/" + projectKey + "/repos/" + slug + "/pull-requests/" + pullRequestId + "/comments"));
    }
}
