/*
 * Integration tests for the remaining Bitbucket datasets: pull requests, users, repositories,
 * build statuses and pull request activities, plus the export status counts. Each test seeds data
 * through inherited helpers, then usually passes a Consumer<Instant> to triggerExportsThenAssert.
 * The consumer reads the named CSV with the timestamp it receives and compares it with what the
 * REST helpers report. Expected values are therefore mostly built after the export, except where
 * they must be captured beforehand. From-date tests rely on the minute boundary returned by
 * waitUntilNextMinute. Opt-out tests run the export between adding and deleting an opted-out
 * project.
 */
package it.com.tormevex.business.insights.bitbucket.rest;

import com.atlassian.bitbucket.build.BuildState;
import com.atlassian.bitbucket.build.status.RepositoryBuildStatusSetRequest;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.test.DefaultFuncTestData;
import com.atlassian.bitbucket.test.RepositoryTestHelper;
import com.atlassian.bitbucket.test.UserTestHelper;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.async.AsyncTestUtils;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.business.insights.bitbucket.rest.asserters.BuildStatusAsserter;
import it.com.tormevex.business.insights.bitbucket.rest.asserters.PullRequestActivityAsserter;
import it.com.tormevex.business.insights.bitbucket.rest.asserters.PullRequestsAsserter;
import it.com.tormevex.business.insights.bitbucket.rest.asserters.RepositoriesAsserter;
import it.com.tormevex.business.insights.bitbucket.rest.asserters.UsersAsserter;
import it.com.tormevex.business.insights.bitbucket.rest.helpers.BuildStatusTestHelper;
import it.com.tormevex.business.insights.bitbucket.rest.helpers.RestHelper;

import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests that CSVs can be correctly exported for each of the bitbucket datasets.
 * <p>
 * More complicated scenarios are in dataset specific test files eg CommitsExportToCsvIT.java
 */
class ExportToCsvIT extends BitbucketIntegrationTestBase {

    @Test
    void triggeringAnExport_shouldExportAllCommentsAndTasks() throws Throwable {
        // The helper's return value, not a fixed number, is the expected pull request row count.
        int numberOfGeneratedPullRequests = createRepositoriesWithPullRequestsForEachKindOfPullRequestState();

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedPullRequests = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "pull_requests",
                    timestamp);
            Assertions.assertThat(exportedPullRequests).hasSize(numberOfGeneratedPullRequests);

            List<Map<String, Object>> pullRequestsFromRestAPI = RestHelper.getAllPullRequests();
            PullRequestsAsserter.doPullRequestsCsvAssertion(exportedPullRequests, pullRequestsFromRestAPI);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_shouldExportAllActiveUsers() throws Throwable {
        // Only seeds users; the expected size below comes from the REST username set, which also
        // counts users that already existed, such as the admin.
        int numberOfUsersToGenerate = 10;
        createTestUsers(numberOfUsersToGenerate);

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedUsers = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "users", timestamp);

            Set<String> usersFromRestApi = UserTestHelper.allUsernames();

            // A count check runs first, so a missing or extra user fails plainly before the
            // row-by-row asserter.
            Assertions.assertThat(exportedUsers).hasSameSizeAs(usersFromRestApi);
            UsersAsserter.doUsersCsvAssertion(exportedUsers, usersFromRestApi);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_shouldExportAllRepositories() throws Throwable {
        int numberOfRepos = 3;
        // The single fork below adds one repository, so three created plus one forked rows are
        // expected.
        int numberOfForkedRepo = 1;
        createRepositories(numberOfRepos);

        Map<String, Object> repository = RestHelper.getAllRepoAndProjects().get(0);
        String projectKey = (String) ((Map) repository.get("project")).get("key");
        String repoKey = (String) (repository.get("slug"));

        RepositoryTestHelper.forkRepositoryAndWait(
                projectKey,
                repoKey,
                DefaultFuncTestData.getAdminUser(),
                DefaultFuncTestData.getAdminPassword(),
                5000L);
        // Changed after the fork exists, so one exported repository carries altered forkable and
        // public-access settings that the asserter compares against REST.
        RepositoryTestHelper.setForkable(projectKey, repoKey, false);
        RepositoryTestHelper.setRepositoryPublicAccessEnabled(projectKey, repoKey, true);

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedRepositories = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "repositories",
                    timestamp);
            Assertions.assertThat(exportedRepositories).hasSize(numberOfRepos + numberOfForkedRepo);

            List<Map<String, Object>> repositoriesFromRestAPI = RestHelper.getAllRepoAndProjects();
            RepositoriesAsserter.doRepositoriesCsvAssertion(exportedRepositories, repositoriesFromRestAPI);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_exportedEntitiesShouldMatchStatus() throws Throwable {
        createRepositoriesWithPullRequestsWithStates(ImmutableList.of(PullRequestState.MERGED));

        Consumer<Instant> assertion = timestamp -> {
            // Entities are commits, pull requests, repositories and users; activities count only
            // toward rows. For example, 4 commits, 1 pull request, 1 repository, 2 users and 6
            // activities give 8 entities and 14 rows.
            int expectedNumberOfEntities = RestHelper.getAllCommits().size()
                    + RestHelper.getAllPullRequests().size()
                    + RestHelper.getAllRepoAndProjects().size()
                    + UserTestHelper.allUsernames().size();
            int expectedNumberOfRows = expectedNumberOfEntities
                    + RestHelper.getAllActivities().size();

            assertExportStatusDetailsIsProper(expectedNumberOfEntities, expectedNumberOfRows);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_shouldExportAllBuildStatuesIncludingHistoricalData() throws Throwable {
        int numberOfCommits = 5;
        createRepositoriesWithCommits(numberOfCommits);
        List<Map<String, Object>> commitsFromRestAPI = RestHelper.getAllCommits();
        // Index 4 is the fifth commit, so this needs all five generated commits; the wait comes
        // before any status is added.
        BuildStatusTestHelper.waitForBuildStatusMigrationCompleted(commitsFromRestAPI.get(4));

        Iterator<String> uniqueBuildKeys = BuildStatusTestHelper.uniqueBuildKeys();
        // Four statuses on three commits. Commit 0 gets a FAILED and a SUCCESSFUL status under
        // different build keys, so the export must keep both rather than only the latest.
        Map<RepositoryBuildStatusSetRequest, BuildState> expectedStatuses = ImmutableMap.of(
                BuildStatusTestHelper.addBuildStatusToCommit(commitsFromRestAPI.get(0), BuildState.FAILED, uniqueBuildKeys.next()),
                BuildState.FAILED,
                BuildStatusTestHelper.addBuildStatusToCommit(commitsFromRestAPI.get(0), BuildState.SUCCESSFUL, uniqueBuildKeys.next()),
                BuildState.SUCCESSFUL,
                BuildStatusTestHelper.addBuildStatusToCommit(commitsFromRestAPI.get(1), BuildState.INPROGRESS, uniqueBuildKeys.next()),
                BuildState.INPROGRESS,
                BuildStatusTestHelper.addBuildStatusToCommit(commitsFromRestAPI.get(2), BuildState.FAILED, uniqueBuildKeys.next()),
                BuildState.FAILED
        );

        // Waits until each of the four statuses reads back with its state before the export
        // starts.
        AsyncTestUtils.waitPatientlyForAssertions(() -> expectedStatuses.forEach((commitStatus, buildState) ->
                Assertions.assertThat(
                        BuildStatusTestHelper.getBuildStatus(
                                commitStatus.getRepository().getProject().getKey(),
                                commitStatus.getRepository(),
                                commitStatus.getCommitId(),
                                commitStatus.getKey()
                        ).getState()
                ).isEqualTo(buildState)
        ));

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> buildStatuses = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "build_statuses",
                    timestamp);
            // One row per recorded status, including both on commit 0.
            Assertions.assertThat(buildStatuses).hasSize(expectedStatuses.size());

            BuildStatusAsserter.doBuildStatusesCsvAssertion(buildStatuses, expectedStatuses.keySet());
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_shouldExportPullRequestActivities() throws Throwable {
        // Three different pull request setups supply varied activities; the expected list is read
        // from REST before the export.
        createRepositoryWithRescopedPullRequest();
        createRepositoriesWithPullRequestsForEachKindOfPullRequestState();
        createRepositoryWithPullRequestWithTrickyComments();

        List<RestHelper.RestPullRequestActivity> expectedPullRequestActivities = RestHelper.getAllActivities();

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedPullRequestActivities =
                    CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "pull_request_activities", timestamp);

            Assertions.assertThat(exportedPullRequestActivities).hasSize(expectedPullRequestActivities.size());

            PullRequestActivityAsserter.doPullRequestActivitiesAssertion(exportedPullRequestActivities,
                    expectedPullRequestActivities);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExportWithFromDate_shouldExportPullRequestsAndTheirActivitiesAfterThatDate() throws Throwable {
        // Create two pull requests before "waitUntilNextMinute", which should be skipped
        createRepositoriesWithPullRequests(2);
        // Every activity that exists at this point belongs to the two earlier pull requests and
        // must be missing from the export.
        List<RestHelper.RestPullRequestActivity> skippedPullRequestActivities = RestHelper.getAllActivities();

        // Sleeps past the next minute boundary and returns it. The later pull request is therefore
        // created at or after an instant that truncation to whole minutes leaves unchanged.
        Instant nextMinute = waitUntilNextMinute();

        // Create one pull request after "waitUntilNextMinute"
        createRepositoriesWithPullRequests(1);
        // The from date is the minute boundary itself, in ISO_INSTANT form.
        String fromDate = DateTimeFormatter.ISO_INSTANT.format(nextMinute);

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedPullRequests = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "pull_requests",
                    timestamp);

            // This is a super loose assertion, but it is sufficient to show that the pull request from before the
            // "fromDate" is being filtered
            Assertions.assertThat(exportedPullRequests).hasSize(1);

            List<CsvRecord> exportedPullRequestActivities =
                    CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "pull_request_activities", timestamp);
            // Together these checks show that no earlier activity was exported and every exported
            // one was created at or after the boundary.
            PullRequestActivityAsserter.assertActivitiesWereNotExported(exportedPullRequestActivities,
                    skippedPullRequestActivities);
            PullRequestActivityAsserter.assertAllActivitiesWereCreatedAtOrAfter(exportedPullRequestActivities,
                    nextMinute);
        };

        triggerExportsThenAssert(fromDate, assertion);
    }

    @Test
    void triggeringAnExportWithOptedOutProject_shouldExcludeAllEntitiesFromThatProject() throws Throwable {
        String ACTIVE_PROJECT_KEY = "AP";
        String OPTED_OUT_PROJECT_KEY = "OOP";

        createRepositoriesWithPullRequests(3, ACTIVE_PROJECT_KEY);
        createRepositoriesWithPullRequests(2, OPTED_OUT_PROJECT_KEY);

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedRepositories = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "repositories",
                    timestamp);
            List<CsvRecord> exportedPullRequests = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "pull_requests",
                    timestamp);
            List<CsvRecord> exportedPullRequestActivities =
                    CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "pull_request_activities", timestamp);

            List<Map<String, Object>> allReposFromRestApi = RestHelper.getAllRepoAndProjects();
            List<Map<String, Object>> allPullRequestsFromRestApi = RestHelper.getAllPullRequests();
            List<RestHelper.RestPullRequestActivity> allPullRequestActivitiesFromRestApi = RestHelper.getAllActivities();

            // Repositories and pull requests are kept only when they are outside the opted-out
            // project.
            List<Map<String, Object>> expectedRepositories = allReposFromRestApi.stream()
                    .filter(repo -> RepositoriesAsserter.isNotInProjectWithKey(repo, OPTED_OUT_PROJECT_KEY))
                    .collect(Collectors.toList());

            List<Map<String, Object>> expectedPullRequests = allPullRequestsFromRestApi.stream()
                    .filter(pullRequest -> PullRequestsAsserter.isNotInProjectWithKey(pullRequest, OPTED_OUT_PROJECT_KEY))
                    .collect(Collectors.toList());

            // Activities are matched to pull requests by global id, so activities of opted-out
            // pull requests drop out with them.
            List<String> expectedPullRequestIds =
                    expectedPullRequests.stream().map(PullRequestsAsserter::getGlobalPullRequestId)
                            .collect(Collectors.toList());

            List<RestHelper.RestPullRequestActivity> expectedPullRequestActivities =
                    allPullRequestActivitiesFromRestApi.stream()
                            .filter(pullRequestActivity ->
                                    expectedPullRequestIds.contains(pullRequestActivity.getPullRequestId()))
                            .collect(Collectors.toList());

            RepositoriesAsserter.doRepositoriesCsvAssertion(exportedRepositories, expectedRepositories);
            PullRequestsAsserter.doPullRequestsCsvAssertion(exportedPullRequests, expectedPullRequests);
            PullRequestActivityAsserter.doPullRequestActivitiesAssertion(exportedPullRequestActivities,
                    expectedPullRequestActivities);
        };

        // The opt-out is added before the export is triggered and deleted after the assertions.
        addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));
        triggerExportsThenAssert(assertion);
        deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));
    }

    @Test
    void triggeringAnExportWithFromDate_shouldTruncateFromDate() {
        // The current instant normally has a non-zero seconds part, so truncation to the minute
        // changes the value that verifyFromDateNormalized compares.
        Instant fromDate = Instant.now();

        verifyFromDateNormalized(fromDate, triggerAndWaitForExport(fromDate));
    }

    /**
     * @return An Instant representing the beginning of the very next minute
     */
    private Instant waitUntilNextMinute() throws InterruptedException {
        Instant now = Instant.now(Clock.systemDefaultZone());
        Instant nextMinute = now.plus(1, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
        // Worked example: at 10:15:42.300, nextMinute is 10:16:00.000 and the sleep is 17700 + 1 =
        // 17701 ms. The extra millisecond ends the sleep just past the boundary, so the caller
        // continues inside the new minute.
        long millisToSleep = now.until(nextMinute, ChronoUnit.MILLIS) + 1;

        Thread.sleep(millisToSleep);
        return nextMinute;
    }
}
