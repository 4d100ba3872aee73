/*
 * Integration tests for the commits export. Each test creates repositories with commits, triggers
 * a CSV export through the inherited helpers, and compares the commits CSV rows with commits
 * fetched over REST through RestHelper. Most tests pass a Consumer<Instant> whose timestamp is
 * forwarded to CsvFileHelper. Expectations that must predate the export are captured before it is
 * triggered. Variants cover a from date, a from date at the epoch, forks in personal projects, and
 * an opted-out project, where build statuses are checked alongside commits.
 */
package it.com.tormevex.business.insights.bitbucket.rest;

import com.atlassian.bitbucket.build.BuildState;
import com.atlassian.bitbucket.build.status.RepositoryBuildStatusSetRequest;
import com.atlassian.bitbucket.test.DefaultFuncTestData;
import com.atlassian.bitbucket.test.RepositoryTestHelper;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.async.AsyncTestUtils;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableList;

import io.restassured.response.Response;

import it.com.tormevex.business.insights.bitbucket.rest.asserters.BuildStatusAsserter;
import it.com.tormevex.business.insights.bitbucket.rest.asserters.CommitsAsserter;
import it.com.tormevex.business.insights.bitbucket.rest.helpers.BuildStatusTestHelper;
import it.com.tormevex.business.insights.bitbucket.rest.helpers.RestHelper;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests that CSVs can be correctly exported for generated bitbucket commits.
 */
class CommitsExportToCsvIT extends BitbucketIntegrationTestBase {

    @Test
    void triggeringAnExport_shouldExportAllCommits() throws Throwable {
        int numberOfCommits = 5;
        createRepositoriesWithCommits(numberOfCommits);

        // The timestamp this consumer receives is handed to dumpCsvFile with the dataset name, and
        // the REST listing is read inside it, after the export has run.
        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedCommits = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "commits", timestamp);
            Assertions.assertThat(exportedCommits.size()).isEqualTo(numberOfCommits);

            List<Map<String, Object>> commitsFromRestAPI = RestHelper.getAllCommits();
            CommitsAsserter.doCommitsCsvAssertion(exportedCommits, commitsFromRestAPI);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_commitsBeforeFromDate_shouldNotExport() throws Throwable {
        // The size checks below depend on this setup leaving some commits older than the cutoff,
        // besides the seven generated next.
        initialiseTestData();
        int numberOfCommitsToGenerate = 7;
        createRepositoriesWithCommits(numberOfCommitsToGenerate);
        List<Map<String, Object>> commitsFromRestAPI = RestHelper.getAllCommits();
        Instant yesterday = Instant.now().minus(1, ChronoUnit.DAYS);
        // Keeps commits stamped at or after yesterday truncated to whole minutes. For example, a
        // cutoff of 10:15:42.300 becomes 10:15:00.000, so a commit at 10:15:10 still counts. This
        // matches the minute truncation of from dates checked in ExportToCsvIT.
        List<Map<String, Object>> generatedCommits = commitsFromRestAPI
                .stream()
                .filter(commit -> (long) commit.get("committerTimestamp")
                        >= truncateEpochMilliToMinutes(yesterday.toEpochMilli()))
                .collect(Collectors.toList());
        Assertions.assertThat(generatedCommits.size()).isEqualTo(numberOfCommitsToGenerate);
        // Without older commits the test would also pass if the export ignored the from date.
        Assertions.assertThat(commitsFromRestAPI.size()).isGreaterThan(numberOfCommitsToGenerate);

        // ISO_INSTANT renders the instant in UTC with a trailing Z, the text form sent as the
        // export's from date.
        String fromDate = DateTimeFormatter.ISO_INSTANT.format(yesterday);
        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedCommits = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "commits", timestamp);
            // The expected data is the filtered list, not the full REST listing.
            CommitsAsserter.doCommitsCsvAssertion(exportedCommits, generatedCommits);
        };

        triggerExportsThenAssert(fromDate, assertion);
    }

    @Test
    void triggeringAnExportWithDatePriorToMinSupportedDate_shouldExportAllCommits() throws Exception {
        int numberOfCommits = 5;
        createRepositoriesWithCommits(numberOfCommits);

        // The epoch lies before every commit, so a from date this early is expected to export all
        // five commits.
        String epochFromDate = DateTimeFormatter.ISO_INSTANT.format(Instant.EPOCH);
        // This waits for the export synchronously, so the timestamp-free overload of dumpCsvFile
        // reads the result afterwards.
        triggerAndWaitForExport(epochFromDate);

        List<CsvRecord> exportedCommits = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "commits");
        Assertions.assertThat(exportedCommits.size()).isEqualTo(numberOfCommits);

        List<Map<String, Object>> commitsFromRestAPI = RestHelper.getAllCommits();
        CommitsAsserter.doCommitsCsvAssertion(exportedCommits, commitsFromRestAPI);
    }

    @Test
    void triggeringAnExport_commitsFromForkedReposInPersonalSpacesShouldNotBeExportedByDefault() throws Exception {
        int numberOfCommits = 5;
        createRepositoriesWithCommits(numberOfCommits);

        // Forking a repo creates a personal project, which gets its own new repo, in which commits are automatically
        // copied. Default commit export filtering will automatically exclude personal projects as most specific filter,
        // so the default commit export should only return the original commits.
        Map<String, Object> repository = RestHelper.getAllRepoAndProjects().get(0);
        // Raw Map cast: the REST repository's project entry is itself a map holding the key.
        String projectKey = (String) ((Map) repository.get("project")).get("key");
        String repoKey = (String) (repository.get("slug"));
        Response personalForkedRepo = RepositoryTestHelper.forkRepositoryAndWait(
                projectKey,
                repoKey,
                DefaultFuncTestData.getAdminUser(),
                DefaultFuncTestData.getAdminPassword(),
                5000L);
        // The fork id arrives as a JSON value; toString makes it comparable with the CSV's string
        // repository_id column.
        String forkedRepoId = personalForkedRepo.jsonPath().get("id").toString();

        triggerAndWaitForSuccessfulExport();

        List<CsvRecord> exportedCommits = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "commits");
        Assertions.assertThat(exportedCommits).hasSize(numberOfCommits);
        Assertions.assertThat(exportedCommits).noneMatch(record -> forkedRepoId.equals(record.get("repository_id")));

        // The REST repositoryId is an Integer, so the fork id is parsed first. Comparing the
        // Integer with the String would never match and would keep the fork's commits in the
        // expected list.
        List<Map<String, Object>> expectedCommits = RestHelper.getAllCommits()
                .stream()
                .filter(commit -> !commit.get("repositoryId").equals(Integer.parseInt(forkedRepoId)))
                .collect(Collectors.toList());
        CommitsAsserter.doCommitsCsvAssertion(exportedCommits, expectedCommits);
    }

    @Test
    void triggeringAnExportWithOptedOutProject_shouldExcludeCommitsAndBuildStatusesFromThatProject() throws Throwable {
        String ACTIVE_PROJECT_KEY = "AP";
        String OPTED_OUT_PROJECT_KEY = "OOP";

        createRepositoriesWithCommits(3, ACTIVE_PROJECT_KEY);
        createRepositoriesWithCommits(2, OPTED_OUT_PROJECT_KEY);

        List<Map<String, Object>> allCommitsFromRestApi = RestHelper.getAllCommits();
        // The last commit in the REST listing is handed to the migration wait before any build
        // status is added.
        Map<String, Object> lastCommit = allCommitsFromRestApi.get(allCommitsFromRestApi.size() - 1);
        BuildStatusTestHelper.waitForBuildStatusMigrationCompleted(lastCommit);

        // Each status below takes the next key from this iterator.
        Iterator<String> uniqueBuildKeys = BuildStatusTestHelper.uniqueBuildKeys();

        Map<RepositoryBuildStatusSetRequest, BuildState> allBuildStatuses = new HashMap<>();
        // Adds one INPROGRESS status to every commit in both projects and records each returned
        // request with that state as the expected value.
        allCommitsFromRestApi.stream()
                .map(commitFromRestApi -> BuildStatusTestHelper.addBuildStatusToCommit(
                        commitFromRestApi, BuildState.INPROGRESS, uniqueBuildKeys.next()))
                .forEach(repositoryBuildStatusSetRequest
                        -> allBuildStatuses.put(repositoryBuildStatusSetRequest, BuildState.INPROGRESS));

        // Polls until every recorded status reads back with its state, so the export does not
        // start before the statuses are stored.
        AsyncTestUtils.waitPatientlyForAssertions(() -> allBuildStatuses.forEach((commitStatus, buildState)
                -> Assertions.assertThat(BuildStatusTestHelper.getBuildStatus(
                                commitStatus.getRepository().getProject().getKey(),
                                commitStatus.getRepository(),
                                commitStatus.getCommitId(),
                                commitStatus.getKey())
                        .getState())
                .isEqualTo(buildState)));

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedBuildStatuses = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "build_statuses",
                    timestamp);
            List<CsvRecord> exportedCommits = CsvFileHelper.dumpCsvFile(Product.BITBUCKET, "commits", timestamp);

            // Drops commits whose project entry equals the opted-out key.
            List<Map<String, Object>> expectedCommits = allCommitsFromRestApi.stream()
                    .filter(commit -> !OPTED_OUT_PROJECT_KEY.equals(commit.get("project")))
                    .collect(Collectors.toList());

            List<String> expectedCommitIds =
                    expectedCommits.stream().map(commit -> (String) commit.get("id")).collect(Collectors.toList());

            // Statuses are expected only for the remaining commit ids, so those on opted-out
            // commits must be absent from build_statuses.
            Set<RepositoryBuildStatusSetRequest> expectedBuildStatuses = allBuildStatuses.keySet().stream()
                    .filter(repositoryBuildStatusSetRequest
                            -> expectedCommitIds.contains(repositoryBuildStatusSetRequest.getCommitId()))
                    .collect(Collectors.toSet());

            // Three is the count created for the active project.
            Assertions.assertThat(exportedCommits).hasSize(3);
            CommitsAsserter.doCommitsCsvAssertion(exportedCommits, expectedCommits);
            BuildStatusAsserter.doBuildStatusesCsvAssertion(exportedBuildStatuses, expectedBuildStatuses);
        };

        // The opt-out is registered before the export is triggered and removed after the
        // assertions have run.
        addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));
        triggerExportsThenAssert(assertion);
        deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));
    }
}
