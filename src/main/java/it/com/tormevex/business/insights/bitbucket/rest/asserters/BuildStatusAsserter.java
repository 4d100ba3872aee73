/*
 * Checks a build-status CSV export against the build statuses that were set up for a test. The
 * entry point first requires equal record counts. For each expected status it finds the exported
 * record by commit hash and build key, fetches the stored status through the build-status helper,
 * and compares the two field by field. Each field check is a deferred Executable keyed by its CSV
 * column name, so the header check and JUnit's assertAll both work from one map.
 */
package it.com.tormevex.business.insights.bitbucket.rest.asserters;

import static com.atlassian.business.insights.utils.CommonAssertions.assertAllHeadersAreTested;
import static it.com.tormevex.business.insights.bitbucket.rest.helpers.BuildStatusTestHelper.getBuildStatus;
import static org.apache.commons.lang3.ObjectUtils.defaultIfNull;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertAll;

import com.atlassian.bitbucket.build.status.RepositoryBuildStatusSetRequest;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.build.RestBuildStatus;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableMap;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.function.Executable;

public final class BuildStatusAsserter {

  private BuildStatusAsserter() {
    // prevent instantiation of the class
  }

  public static void doBuildStatusesCsvAssertion(
      List<CsvRecord> exportedBuildStatuses,
      Collection<RepositoryBuildStatusSetRequest> expectedBuildStatuses) {
    // Counts are compared before matching, so an extra or missing record fails here even if every
    // expected status finds a match.
    assertThat(exportedBuildStatuses.size()).isEqualTo(expectedBuildStatuses.size());

    expectedBuildStatuses.forEach(
        expectedBuildStatus -> {
          String expectedCommitId = expectedBuildStatus.getCommitId();
          String expectedBuildKey = expectedBuildStatus.getKey();

          Repository repository = expectedBuildStatus.getRepository();
          String projectKey = expectedBuildStatus.getRepository().getProject().getKey();

          // Both the commit hash and the build key must match; the first such record is used, and
          // no match aborts with a RuntimeException naming both values.
          CsvRecord exportedBuildStatus =
              exportedBuildStatuses.stream()
                  .filter(
                      buildStatus ->
                          expectedCommitId.equals(buildStatus.get("commit_hash"))
                              && expectedBuildKey.equals(buildStatus.get("build_key")))
                  .findFirst()
                  .orElseThrow(
                      () ->
                          new RuntimeException(
                              String.format(
                                  "Could not find CSV record with 'commit_hash' value '%s' and 'build_key' value '%s'",
                                  expectedCommitId, expectedBuildKey)));
          // Expected field values come from the RestBuildStatus this helper returns rather than
          // from the set request itself; only the repository id is taken from the request's
          // repository.
          RestBuildStatus restBuildStatus =
              getBuildStatus(projectKey, repository, expectedCommitId, expectedBuildKey);

          doBuildStatusCsvAssertion(
              exportedBuildStatus, restBuildStatus, expectedCommitId, repository.getId());
        });
  }

  private static void doBuildStatusCsvAssertion(
      CsvRecord exportedCommit,
      RestBuildStatus buildStatusRequest,
      String commitId,
      int repositoryId) {
    Map<String, Executable> expectations =
        buildExpectations(exportedCommit, buildStatusRequest, commitId, repositoryId);
    // Runs before assertAll, so if the header check throws, none of the field checks run.
    assertAllHeadersAreTested(exportedCommit, expectations);

    // assertAll runs every expectation and reports all failures together, so one wrong column does
    // not hide the others.
    assertAll(expectations.values());
  }

  private static Map<String, Executable> buildExpectations(
      CsvRecord exportedCommit,
      RestBuildStatus buildStatusRequest,
      String commitId,
      int repositoryId) {
    // A status without test results expects zero for all three counts; a result object with a null
    // count is turned into zero later by nullToZero.
    Integer successfulTests =
        buildStatusRequest.getTestResults() == null
            ? 0
            : buildStatusRequest.getTestResults().getSuccessful();
    Integer failedTests =
        buildStatusRequest.getTestResults() == null
            ? 0
            : buildStatusRequest.getTestResults().getFailed();
    Integer skippedTests =
        buildStatusRequest.getTestResults() == null
            ? 0
            : buildStatusRequest.getTestResults().getSkipped();
    // Only the first 2,000 characters are expected, e.g. a 2,500-character description is compared
    // with its 2,000-character prefix; a null description stays null.
    String buildStatusDescription = StringUtils.left(buildStatusRequest.getDescription(), 2_000);

    // Keys are the CSV column names. Optional text fields (build number, parent, ref) expect an
    // empty string when null, and duration and test counts are read as longs and pass through
    // nullToZero. Both dates need only be later than one minute before the check, and the state is
    // compared by its enum name.
    return ImmutableMap.<String, Executable>builder()
        .put("commit_hash", () -> assertThat(exportedCommit.get("commit_hash")).isEqualTo(commitId))
        .put(
            "repository_id",
            () -> assertThat(exportedCommit.get("repository_id")).isEqualTo(String.valueOf(repositoryId)))
        .put(
            "build_key",
            () -> assertThat(exportedCommit.get("build_key")).isEqualTo(buildStatusRequest.getKey()))
        .put(
            "build_url",
            () -> assertThat(exportedCommit.get("build_url")).isEqualTo(buildStatusRequest.getUrl()))
        .put(
            "build_name",
            () -> assertThat(exportedCommit.get("build_name")).isEqualTo(buildStatusRequest.getName()))
        .put(
            "build_number",
            () ->
                assertThat(exportedCommit.get("build_number"))
                    .isEqualTo(defaultIfNull(buildStatusRequest.getBuildNumber(), "")))
        .put(
            "build_description",
            () ->
                assertThat(exportedCommit.get("build_description")).isEqualTo(buildStatusDescription))
        .put(
            "build_duration",
            () ->
                assertThat(exportedCommit.getLong("build_duration"))
                    .isEqualTo(nullToZero(buildStatusRequest.getDuration())))
        .put(
            "build_created_date",
            () -> assertThat(exportedCommit.getInstant("build_created_date")).isAfter(aMinuteAgo()))
        .put(
            "build_updated_date",
            () -> assertThat(exportedCommit.getInstant("build_updated_date")).isAfter(aMinuteAgo()))
        .put(
            "build_state",
            () ->
                assertThat(exportedCommit.get("build_state"))
                    .isEqualTo(buildStatusRequest.getState().name()))
        .put(
            "build_parent",
            () ->
                assertThat(exportedCommit.get("build_parent"))
                    .isEqualTo(defaultIfNull(buildStatusRequest.getParent(), "")))
        .put(
            "build_ref",
            () ->
                assertThat(exportedCommit.get("build_ref"))
                    .isEqualTo(defaultIfNull(buildStatusRequest.getRef(), "")))
        .put(
            "build_successful_tests",
            () -> assertThat(exportedCommit.getLong("build_successful_tests")).isEqualTo(nullToZero(successfulTests)))
        .put(
            "build_failed_tests",
            () -> assertThat(exportedCommit.getLong("build_failed_tests")).isEqualTo(nullToZero(failedTests)))
        .put(
            "build_skipped_tests",
            () -> assertThat(exportedCommit.getLong("build_skipped_tests")).isEqualTo(nullToZero(skippedTests)))
        .build();
  }

  /**
   * Called when each date check runs, not when the map is built, so the window ends one minute
   * before that moment.
   */
  private static Instant aMinuteAgo() {
    return Instant.now().minus(1, ChronoUnit.MINUTES);
  }

  /**
   * Widens any Number to long so Integer counts and the duration compare equal to getLong values;
   * null becomes 0, e.g. a null duration expects 0.
   */
  private static long nullToZero(Number number) {
    return number == null ? 0 : number.longValue();
  }
}
