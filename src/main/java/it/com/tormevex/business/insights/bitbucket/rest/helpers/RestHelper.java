/*
 * Test helper for Bitbucket integration tests that reads server data and creates test activity,
 * all as the default admin user. The read side starts from getAllRepoAndProjects. getAllCommits,
 * getAllPullRequests and getAllActivities visit each repository it returns and flatten the
 * per-repository results into one list. Each public REST list call sends one request with
 * limit=100, does not ask for further pages, and returns only the "values" array. Activities come
 * from a test backdoor endpoint and are wrapped in RestPullRequestActivity. The write side creates
 * admin users, comments and tasks, cycles reviewer statuses, and merges or declines a pull request
 * in a fixed order.
 */
package it.com.tormevex.business.insights.bitbucket.rest.helpers;

import com.atlassian.bitbucket.comment.CommentSeverity;
import com.atlassian.bitbucket.comment.CommentState;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.pull.PullRequestParticipantStatus;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.test.DefaultFuncTestData;
import com.atlassian.bitbucket.test.PermissionsTestHelper;
import com.atlassian.bitbucket.test.PullRequestRestTestHelper;
import com.atlassian.bitbucket.test.PullRequestTestHelper;
import com.atlassian.bitbucket.test.UserTestHelper;
import com.atlassian.bitbucket.test.rest.comment.RestCommentUtils;
import com.atlassian.business.insights.utils.HttpRequest;
import com.google.common.collect.ImmutableMap;

import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import it.com.tormevex.business.insights.IntegrationTestBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.RandomStringUtils;

public class RestHelper {

    /**
     * Every server call in this class is built on this request spec, so all reads and writes run
     * with the default admin's basic-auth credentials.
     */
    public static RequestSpecification adminAuthedRequest() {
        return HttpRequest.basicAuthedRequest(DefaultFuncTestData.getAdminUser(), DefaultFuncTestData.getAdminPassword());
    }

    public static List<Map<String, Object>> getAllRepoAndProjects() {
        final Response response = adminAuthedRequest().get(DefaultFuncTestData.getBaseURL() + "/rest/api/1.0/repos?limit=100");
        // The status is checked before the body is parsed, so a failed call fails the test here
        // rather than handing back an unusable list.
        response.then().assertThat().statusCode(javax.ws.rs.core.Response.Status.OK.getStatusCode());
        return response.jsonPath().get("values");
    }

    /**
     * Each commit map returned for a repository is changed in place to add the repository slug,
     * the project key and the repository id. Commits from different repositories stay
     * distinguishable in the combined list; for example, repositories with 3 and 5 commits yield 8
     * tagged maps.
     */
    public static List<Map<String, Object>> getAllCommits() {
        final List<Map<String, Object>> repositories = getAllRepoAndProjects();
        final List<Map<String, Object>> allCommits = new ArrayList<>();

        repositories.forEach(repo -> {
            final String slug = (String) repo.get("slug");
            // The project is a nested JSON object, so it is read as a raw Map and its "key" entry
            // is taken as the project key used in the URL.
            final String projectKey = (String) ((Map) repo.get("project")).get("key");
            final List<Map<String, Object>> commits = getCommits(projectKey, slug);
            commits.forEach(commit -> {
                commit.put("repository", slug);
                commit.put("project", projectKey);
                commit.put("repositoryId", repo.get("id"));
            });
            allCommits.addAll(commits);
        });

        return allCommits;
    }

    public static List<Map<String, Object>> getCommits(final String projectKey, final String slug) {
        // Project key and slug are joined into the path without encoding, so they must already be
        // URL-safe.
        final Response response = adminAuthedRequest().get(DefaultFuncTestData.getBaseURL() + "/rest/api/1.0/projects/" + projectKey +
                "/repos/" + slug + "/commits?limit=100");
        response.then().assertThat().statusCode(javax.ws.rs.core.Response.Status.OK.getStatusCode());
        return response.jsonPath().get("values");
    }

    /**
     * Creates one user per call, named prefix plus 5 random letters; for example, prefix "it"
     * gives something like "itQwErT". The same string serves as username, display name and
     * password, and the user is then granted SYS_ADMIN globally.
     */
    public static void createUsersWithGlobalPermission(final String prefix) {
        final String username = prefix + RandomStringUtils.randomAlphabetic(5);
        UserTestHelper.createUser(username, username, username, username + "@mail.example", true);
        PermissionsTestHelper.setGlobalPermissionForUser(username, Permission.SYS_ADMIN.name());
    }

    public static List<String> getUsers(final String prefix) {
        // The match is a case-sensitive startsWith on every username, so it finds users created by
        // createUsersWithGlobalPermission with the same prefix, plus any other user whose name
        // happens to begin with it.
        return UserTestHelper.allUsernames().stream().filter(name -> name.startsWith(prefix)).collect(Collectors.toList());
    }

    /**
     * Unlike getAllCommits, the pull request maps are added unchanged, with no repository or
     * project fields attached.
     */
    public static List<Map<String, Object>> getAllPullRequests() {
        final List<Map<String, Object>> repositories = getAllRepoAndProjects();
        final List<Map<String, Object>> allPullRequests = new ArrayList<>();

        repositories.forEach(repo -> {
            final String slug = (String) repo.get("slug");
            final String projectKey = (String) ((Map) repo.get("project")).get("key");

            List<Map<String, Object>> pullRequests = getPullRequests(projectKey, slug);

            allPullRequests.addAll(pullRequests);
        });

        return allPullRequests;
    }

    /**
     * Produces one flat list covering every activity of every pull request in every repository, in
     * repository order and then pull request order.
     */
    public static List<RestPullRequestActivity> getAllActivities() {
        return getAllRepoAndProjects().stream()
                .map(RestHelper::getAllActivitiesForRepository)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private static List<RestPullRequestActivity> getAllActivitiesForRepository(Map<String, Object> repository) {
        String projectKey = (String) ((Map) repository.get("project")).get("key");
        // The numeric repository id, not the slug, is what the backdoor activity search needs, so
        // it is read here alongside the key and slug.
        int repositoryId = (int) repository.get("id");
        String slug = (String) repository.get("slug");

        // Each pull request costs one extra backdoor request, so the total request count grows
        // with the number of pull requests.
        return getPullRequests(projectKey, slug).stream()
                .map(pullRequest -> (int) pullRequest.get("id"))
                .map(pullRequestId -> getActivitiesForPullRequest(repositoryId, pullRequestId))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private static List<RestPullRequestActivity> getActivitiesForPullRequest(final int repositoryId, final int pullRequestId) {
        return getActivitiesForPullRequestRestCall(repositoryId, pullRequestId)
                .stream()
                .map(RestPullRequestActivity::getInstance)
                .collect(Collectors.toList());
    }

    private static List<Object> getActivitiesForPullRequestRestCall(final int repositoryId, final int pullRequestId) {
        // Unlike the REST list calls, this one makes no status assertion. The whole response body
        // is read as a JSON array of raw activity objects, which getInstance later converts.
        final Response response = adminAuthedRequest().get(IntegrationTestBase.IT_BACKDOOR_URL + "searchActivities?repositoryId=" + repositoryId +
                "&pullRequestId=" + pullRequestId);
        return response.jsonPath().get();
    }

    public static List<Map<String, Object>> getPullRequests(final String projectKey, final String slug) {
        // state=ALL makes the listing include merged and declined pull requests as well as open
        // ones.
        final Response response = adminAuthedRequest().get(DefaultFuncTestData.getBaseURL() + "/rest/api/1.0/projects/" + projectKey +
                "/repos/" + slug + "/pull-requests?state=ALL&limit=100");
        response.then().assertThat().statusCode(javax.ws.rs.core.Response.Status.OK.getStatusCode());
        return response.jsonPath().get("values");
    }

    /**
     * Runs a fixed sequence: admin becomes a reviewer, one plain comment, one open task and one
     * resolved task are added, admin's status is cycled, admin is removed as reviewer, and finally
     * the state changes. The version is read only after all of this and just before the merge or
     * decline call, which receives it. Passing any state other than MERGED or DECLINED leaves the
     * pull request open after the activity.
     */
    public static void addCommentsToPullRequestAndChangeItsState(final String projectKey, final String slug, final long pullRequestId, PullRequestState pullRequestState) {
        PullRequestTestHelper pullRequestTestHelper = getPullRequestTestHelperFor(projectKey, slug, pullRequestId);

        addAdminAsReviewerToPullRequest(pullRequestTestHelper);

        addComment(projectKey, slug, pullRequestId);

        addCommentAndTurnToTask(projectKey, slug, pullRequestId);
        addCommentAndTurnToTaskThenResolveIt(projectKey, slug, pullRequestId);

        goThroughAllPullRequestUserStatusesForAdmin(pullRequestTestHelper);
        removeAdminAsReviewerFromPullRequest(pullRequestTestHelper);

        Integer pullRequestVersion = pullRequestTestHelper.getVersion();
        modifyPullRequestState(projectKey, slug, pullRequestId, pullRequestVersion, pullRequestState);
    }

    public static void addCommentWithTextToPullRequest(final String projectKey, final String slug, final long pullRequestId, String commentText) {
        addComment(projectKey, slug, pullRequestId, commentText);
    }

    /**
     * Creates a task that is already RESOLVED at creation time, with a 2001-letter random text.
     */
    private static void addCommentAndTurnToTaskThenResolveIt(final String projectKey, final String slug, final Long pullRequestId) {
        addTask(
                projectKey,
                slug,
                pullRequestId,
                RandomStringUtils.randomAlphabetic(2001),
                true
        );
    }

    /**
     * Creates a task left in the OPEN state, with a 2001-letter random text.
     */
    private static void addCommentAndTurnToTask(final String projectKey, final String slug, final Long pullRequestId) {
        addTask(
                projectKey,
                slug,
                pullRequestId,
                RandomStringUtils.randomAlphabetic(2001),
                false
        );
    }

    private static void addComment(final String projectKey, final String slug, final Long pullRequestId) {
        addCommentWithAlphabeticText(projectKey, slug, pullRequestId);
    }

    private static void addCommentWithAlphabeticText(final String projectKey, final String slug, final Long pullRequestId) {
        // The text is 2001 random letters.
        addComment(
                projectKey,
                slug,
                pullRequestId,
                RandomStringUtils.randomAlphabetic(2001)
        );
    }

    private static void addComment(final String projectKey, final String slug, final Long pullRequestId, final String commentText) {
        // The text is used twice: inside the JSON body built by createBody, and again as a
        // separate argument to createComment.
        PullRequestRestTestHelper.createComment(
                projectKey,
                slug,
                pullRequestId,
                DefaultFuncTestData.getAdminUser(),
                DefaultFuncTestData.getAdminPassword(),
                RestCommentUtils.createBody(commentText),
                commentText
        );
    }

    private static void addTask(final String projectKey, final String slug, final Long pullRequestId, final String commentText, final boolean shouldResolveTask) {
        // BLOCKER severity turns the comment into a task. The flag picks between RESOLVED and
        // OPEN, so one call covers both task kinds.
        JSONObject body = RestCommentUtils.createBody(commentText);
        body.put("severity", CommentSeverity.BLOCKER);
        body.put("state", shouldResolveTask ? CommentState.RESOLVED : CommentState.OPEN);

        PullRequestRestTestHelper.createComment(
                projectKey,
                slug,
                pullRequestId,
                DefaultFuncTestData.getAdminUser(),
                DefaultFuncTestData.getAdminPassword(),
                body,
                commentText
        );
    }

    private static void modifyPullRequestState(final String projectKey, final String slug, final Long pullRequestId, final Integer pullRequestVersion, PullRequestState changedState) {
        // Only MERGED and DECLINED cause a server call; OPEN or any other value falls through to
        // the empty default and nothing happens.
        switch (changedState) {
            case MERGED:
                PullRequestTestHelper.mergePullRequest(
                        DefaultFuncTestData.getAdminUser(),
                        DefaultFuncTestData.getAdminPassword(),
                        projectKey,
                        slug,
                        pullRequestId,
                        pullRequestVersion
                );
                break;
            case DECLINED:
                PullRequestTestHelper.declinePullRequest(
                        DefaultFuncTestData.getAdminUser(),
                        DefaultFuncTestData.getAdminPassword(),
                        projectKey,
                        slug,
                        pullRequestId,
                        pullRequestVersion
                );
                break;
            default:
        }
    }

    private static void addAdminAsReviewerToPullRequest(PullRequestTestHelper pullRequestTestHelper) {
        pullRequestTestHelper.addReviewers(new String[]{DefaultFuncTestData.getAdminUser()});
    }

    private static void removeAdminAsReviewerFromPullRequest(PullRequestTestHelper pullRequestTestHelper) {
        pullRequestTestHelper.removeReviewers(new String[]{DefaultFuncTestData.getAdminUser()});
    }

    private static void goThroughAllPullRequestUserStatusesForAdmin(PullRequestTestHelper pullRequestTestHelper) {
        // Sets admin's participant status three times, in the order NEEDS_WORK, APPROVED,
        // UNAPPROVED. Each step is a separate status change, and admin ends up unapproved.
        Stream.of(
                PullRequestParticipantStatus.NEEDS_WORK,
                PullRequestParticipantStatus.APPROVED,
                PullRequestParticipantStatus.UNAPPROVED
        ).forEach(status -> pullRequestTestHelper.setStatusFor(DefaultFuncTestData.getAdminUser(), status));
    }

    private static PullRequestTestHelper getPullRequestTestHelperFor(final String projectKey, final String slug, final long pullRequestId) {
        // The returned helper is bound to admin credentials and to this one pull request, and the
        // write steps above share it.
        return PullRequestTestHelper.get(
                DefaultFuncTestData.getAdminUser(),
                DefaultFuncTestData.getAdminPassword(),
                projectKey,
                slug,
                pullRequestId
        );
    }

    /**
     * Holds one activity record from the backdoor search. The pull request id is stored as a
     * String and the other ids as ints, matching how getInstance casts the JSON fields.
     */
    public static class RestPullRequestActivity {
        private final String pullRequestId;
        private final int activityId;
        private final int authorId;
        private final String createdDate;
        private final String action;
        private final Map<String, Object> additionalInformation;

        private RestPullRequestActivity(final String pullRequestId, final int activityId, final int authorId, final String createdDate, final String action, final Map<String, Object> additionalInformation) {
            this.pullRequestId = pullRequestId;
            this.activityId = activityId;
            this.authorId = authorId;
            this.createdDate = createdDate;
            this.action = action;
            this.additionalInformation = additionalInformation;
        }

        public String getPullRequestId() {
            return pullRequestId;
        }

        public int getActivityId() {
            return activityId;
        }

        public int getAuthorId() {
            return authorId;
        }

        public String getCreatedDate() {
            return createdDate;
        }

        public String getAction() {
            return action;
        }

        public Map<String, Object> getAdditionalInformation() {
            return additionalInformation;
        }

        /**
         * The input must be a map with snake_case keys. A value of another type throws
         * ClassCastException, and a missing activity_id or author_id throws NullPointerException
         * when unboxed to int. A missing additional_information entry becomes an empty immutable
         * map instead of null.
         */
        public static RestPullRequestActivity getInstance(final Object restActivity) {
            Map<String, Object> activity = (Map<String, Object>) restActivity;

            return new RestPullRequestActivity(
                    (String) activity.get("pull_request_id"),
                    (int) activity.get("activity_id"),
                    (int) activity.get("author_id"),
                    (String) activity.get("created_date"),
                    (String) activity.get("action"),
                    (Map<String, Object>) activity.getOrDefault("additional_information", ImmutableMap.of())
            );
        }
    }
}
