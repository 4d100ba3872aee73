/*
 * Posts randomized build statuses against commits for integration tests and reads them back. The
 * public map-based entry point takes the commit id, project key, slug and repository id from a
 * commit API response map. It wraps them in a Mockito mock Repository and delegates to the private
 * overload, which builds a request with random description, duration and test counts and sends it
 * through RepositoryBuildStatusTestHelper under a build-server header. getBuildStatus searches by
 * commit and key, and waitForBuildStatusMigrationCompleted waits on a commit and then deletes its
 * statuses.
 */
package it.com.tormevex.business.insights.bitbucket.rest.helpers;

import com.atlassian.bitbucket.build.BuildState;
import com.atlassian.bitbucket.build.status.RepositoryBuildStatusSetRequest;
import com.atlassian.bitbucket.dmz.build.status.SimpleTestResults;
import com.atlassian.bitbucket.internal.rest.build.status.InternalRestBuildStatus;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.build.RestBuildStatus;
import com.atlassian.bitbucket.rest.build.RestBuildStatusSetRequest;
import com.atlassian.bitbucket.test.DefaultFuncTestData;
import com.atlassian.bitbucket.test.RepositoryBuildStatusTestHelper;
import com.google.common.collect.ImmutableMap;

import io.restassured.http.Header;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.mockito.Mockito;

public final class BuildStatusTestHelper {

    public enum State {
       SUCCESSFUL, FAILED, INPROGRESS
    }
    /**
     * Header name sent with every set call; its value is SERVER_1_ID.
     */
    private static final String BUILD_SERVER_HEADER_NAME = "bbs-test-build-server";
    private static final String SERVER_1_ID = "http://localhost:1234/custom/build/server/1";
    private static final String BUILD_PARENT_KEY = "TEST-PARENT";
    private static final String BUILD_REFERENCE = "refs/heads/master";
    private static final String BUILD_KEY = "BUILD_KEY_";

    /**
     * Expects String values under "id", "project" and "repository" and an Integer under
     * "repositoryId"; any other type fails the cast with ClassCastException. Returns the request
     * that was sent, so tests can compare it with what the server reports.
     */
    public static RepositoryBuildStatusSetRequest addBuildStatusToCommit(final Map<String, Object> commitApiResponse,
                                                                         final BuildState state,
                                                                         final String buildKey) {
        String commitId = (String) commitApiResponse.get("id");
        String projectKey = (String) commitApiResponse.get("project");
        String repoSlug = (String) commitApiResponse.get("repository");
        // Unboxed into mockRepository's int parameter, so a missing "repositoryId" throws
        // NullPointerException there.
        Integer repoId = (Integer) commitApiResponse.get("repositoryId");

        return addBuildStatusToCommit(projectKey, mockRepository(projectKey, repoSlug, repoId), commitId, state, buildKey);
    }

    public static void waitForBuildStatusMigrationCompleted(final Map<String, Object> commitApiResponse) {
        String commitId = (String) commitApiResponse.get("id");
        String projectKey = (String) commitApiResponse.get("project");
        String repoSlug = (String) commitApiResponse.get("repository");

        // Acts as the literal user "admin", unlike the other methods, which use
        // DefaultFuncTestData.getAdminUser().
        RepositoryBuildStatusTestHelper buildStatusTestHelper = new RepositoryBuildStatusTestHelper(projectKey, repoSlug, "admin");
        // Deletion runs only after the wait returns, so it acts on the commit's statuses once
        // migration has finished.
        buildStatusTestHelper.waitForMigrationToComplete(commitId, Duration.ofMinutes(2));
        buildStatusTestHelper.delete(commitId, "test-setup");
    }

    public static RestBuildStatus getBuildStatus(final String projectKey, final Repository repo, final String commitId, final String buildKey) {
        RepositoryBuildStatusTestHelper TEST_HELPER = new RepositoryBuildStatusTestHelper(projectKey, repo.getSlug(), DefaultFuncTestData.getAdminUser());
        // The search already filters by "at" and "key"; the stream re-checks exact key equality,
        // keeps the first match and throws RuntimeException when none is found.
        List<InternalRestBuildStatus> restBuildStatuses = TEST_HELPER.searchRepository(ImmutableMap.of("at", commitId, "key", buildKey));
        return restBuildStatuses.stream()
                .filter(x -> x.getKey().equals(buildKey))
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Could not find build status with key:" + buildKey));
    }

    /**
     * Draws random ints in [0, 100), drops repeats and stops at 100, so the iterator yields 100
     * distinct keys such as BUILD_KEY_42 in random order. Calling next after that throws
     * NoSuchElementException, and keys are unique only within one iterator.
     */
    public static Iterator<String> uniqueBuildKeys() {
        return ThreadLocalRandom.current().ints(0, 100)
                .distinct()
                .limit(100)
                .mapToObj(num -> BUILD_KEY + num).iterator();
    }

    private static RepositoryBuildStatusSetRequest addBuildStatusToCommit(final String projectKey, final Repository repo,
                                                                         final String commitId, final BuildState state,
                                                                         final String buildKey) {
        RepositoryBuildStatusTestHelper TEST_HELPER = new RepositoryBuildStatusTestHelper(projectKey, repo.getSlug(), DefaultFuncTestData.getAdminUser());

        // 5000 random letters, to which getRepositoryBuildStatusSetRequest appends the current
        // Instant, so the stored description is longer than 5000 characters.
        String description = RandomStringUtils.randomAlphabetic(5000);
        RepositoryBuildStatusSetRequest request =
                getRepositoryBuildStatusSetRequest(repo, commitId, state, buildKey, description);
        RestBuildStatusSetRequest repoRequest = new RestBuildStatusSetRequest(request);
        TEST_HELPER.set(commitId, repoRequest, new Header(BUILD_SERVER_HEADER_NAME, SERVER_1_ID));
        return request;
    }

    private static RepositoryBuildStatusSetRequest getRepositoryBuildStatusSetRequest(final Repository repo,
                                                                      final String commitId, final BuildState state,
                                                                      final String key, final String description) {

        // The key doubles as build number, name and url parameter. randomNumeric(5) may have
        // leading zeros, e.g. "00420" parses to 420, so duration ranges over 0 to 99999. Each test
        // count ranges over 0 to 99.
        return new RepositoryBuildStatusSetRequest.Builder(repo, commitId, key)
                .buildNumber(key)
                .description(description + Instant.now())
                .duration(Long.parseLong(RandomStringUtils.randomNumeric(5)))
                .name(key)
                .parent(BUILD_PARENT_KEY)
                .ref(BUILD_REFERENCE)
                .state(state)
                .testResults(new SimpleTestResults.Builder()
                        .failed(Integer.parseInt(RandomStringUtils.randomNumeric(2)))
                        .skipped(Integer.parseInt(RandomStringUtils.randomNumeric(2)))
                        .successful(Integer.parseInt(RandomStringUtils.randomNumeric(2)))
                        .build())
                .url("http://example.com/build?key=" + key).build();
    }

    /**
     * Stubs only id, project, project key and slug; any other getter returns Mockito's default,
     * such as null or 0.
     */
    private static Repository mockRepository(final String projectKey, final String repoSlug, final int repoId) {
        final Repository repository = Mockito.mock(Repository.class);
        final Project project = Mockito.mock(Project.class);

        Mockito.when(repository.getId()).thenReturn(repoId);
        Mockito.when(repository.getProject()).thenReturn(project);
        // Works because getProject() is already stubbed to return the project mock, so this call
        // stubs project.getKey().
        Mockito.when(repository.getProject().getKey()).thenReturn(projectKey);
        Mockito.when(repository.getSlug()).thenReturn(repoSlug);

        return repository;
    }

}
