package com.atlassian.bitbucket.test;

import com.atlassian.bitbucket.pull.PullRequestParticipantStatus;

import io.restassured.response.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableLong;

import static com.atlassian.bitbucket.test.BitbucketRest.as;
import static com.atlassian.bitbucket.test.BitbucketRest.succeeded;
import static com.atlassian.bitbucket.test.BitbucketRest.url;

/**
 * Stand-in for the Bitbucket functional-test helper of pull requests: one pull request, acted on as one user.
 */
public final class PullRequestTestHelper {

    private final String user;
    private final String password;
    private final String pullRequest;

    private PullRequestTestHelper(String user, String password, String projectKey, String slug, long pullRequestId) {
        this.user = user;
        this.password = password;
        this.pullRequest = pullRequests(projectKey, slug) + "/" + pullRequestId;
    }

    public static PullRequestTestHelper get(String user, String password, String projectKey, String slug, long pullRequestId) {
        return new PullRequestTestHelper(user, password, projectKey, slug, pullRequestId);
    }

    /**
     * Opens a pull request as the user and puts its id into {@code idOut}; the author is not made a reviewer.
     */
    @SuppressWarnings("checkstyle:ParameterNumber")
    public static Response createPullRequest(MutableLong idOut, String user, String password, String title, String description,
                                             String fromProjectKey, String fromSlug, String fromBranch, String toProjectKey,
                                             String toSlug, String toBranch, String... reviewers) {
        List<Map<String, Object>> reviewerList = Arrays.stream(reviewers)
                .filter(reviewer -> !reviewer.equals(user))
                .map(reviewer -> Map.<String, Object>of("user", Map.of("name", reviewer)))
                .collect(Collectors.toList());
        Response response = succeeded(as(user, password)
                .body(Map.of("title", title, "description", description,
                        "fromRef", ref(fromProjectKey, fromSlug, fromBranch),
                        "toRef", ref(toProjectKey, toSlug, toBranch),
                        "reviewers", reviewerList))
                .post(url(pullRequests(toProjectKey, toSlug))));
        idOut.setValue(response.jsonPath().getLong("id"));
        return response;
    }

    public static Response mergePullRequest(String user, String password, String projectKey, String slug, long pullRequestId,
                                            int version) {
        return succeeded(as(user, password).queryParam("version", version)
                .post(url(pullRequests(projectKey, slug) + "/" + pullRequestId + "/merge")));
    }

    public static Response declinePullRequest(String user, String password, String projectKey, String slug, long pullRequestId,
                                              int version) {
        return succeeded(as(user, password).queryParam("version", version)
                .post(url(pullRequests(projectKey, slug) + "/" + pullRequestId + "/decline")));
    }

    /**
     * The pull request's current version.
     */
    public Integer getVersion() {
        return succeeded(as(user, password).get(url(pullRequest))).jsonPath().getInt("version");
    }

    public void addReviewers(String... usernames) {
        for (String username : usernames) {
            succeeded(as(user, password).body(Map.of("user", Map.of("name", username), "role", "REVIEWER"))
                    .post(url(pullRequest + "/participants")));
        }
    }

    public void removeReviewers(String... usernames) {
        for (String username : usernames) {
            succeeded(as(user, password).delete(url(pullRequest + "/participants/" + username.toLowerCase())));
        }
    }

    /**
     * Sets the reviewer's status, acting as this helper's user.
     */
    public void setStatusFor(String username, PullRequestParticipantStatus status) {
        succeeded(as(user, password)
                .body(Map.of("user", Map.of("name", username), "status", status.name(),
                        "approved", status == PullRequestParticipantStatus.APPROVED))
                .put(url(pullRequest + "/participants/" + username.toLowerCase())));
    }

    private static String pullRequests(String projectKey, String slug) {
        return "/projects/" + projectKey + "/repos/" + slug + "/pull-requests";
    }

    private static Map<String, Object> ref(String projectKey, String slug, String branch) {
        return Map.of("id", branch.startsWith("refs/") ? branch : "refs/heads/" + branch,
                "repository", Map.of("slug", slug, "project", Map.of("key", projectKey)));
    }
}
