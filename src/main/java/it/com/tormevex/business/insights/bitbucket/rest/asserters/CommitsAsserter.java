/*
 * Checks a commit CSV export against expected commits given as plain maps. It requires equal
 * counts and finds each exported record by its commit hash. It then builds one deferred check per
 * CSV column and runs them all through JUnit's assertAll after the header check.
 */
package it.com.tormevex.business.insights.bitbucket.rest.asserters;

import static com.atlassian.business.insights.utils.CommonAssertions.assertAllHeadersAreTested;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertAll;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.function.Executable;

public final class CommitsAsserter {

  private CommitsAsserter() {
    // prevent instantiation of the class
  }

  public static void doCommitsCsvAssertion(
      List<CsvRecord> exportedCommits, List<Map<String, Object>> expectedCommits) {
    // Counts are compared first, so a missing or extra record fails before any matching.
    assertThat(exportedCommits.size()).isEqualTo(expectedCommits.size());

    expectedCommits.forEach(
        expectedCommit -> {
          // The map's id entry must be a String or the cast throws ClassCastException; it is
          // matched against the commit_hash column.
          String expectedCommitId = (String) expectedCommit.get("id");

          // The first record with that hash is used; none aborts with a RuntimeException naming
          // the hash.
          CsvRecord exportedCommit =
              exportedCommits.stream()
                  .filter(commit -> expectedCommitId.equals(commit.get("commit_hash")))
                  .findFirst()
                  .orElseThrow(
                      () ->
                          new RuntimeException(
                              String.format(
                                  "Could not find a CSV record with 'commit_hash' value '%s'",
                                  expectedCommitId)));

          doCommitCsvAssertion(exportedCommit, expectedCommit);
        });
  }

  private static void doCommitCsvAssertion(
      CsvRecord exportedCommit, Map<String, Object> expectedCommit) {
    Map<String, Executable> expectations = buildExpectations(exportedCommit, expectedCommit);
    // Runs before assertAll, so a failing header check stops the field checks from running.
    assertAllHeadersAreTested(exportedCommit, expectations);

    assertAll(expectations.values());
  }

  private static Map<String, Executable> buildExpectations(
      CsvRecord exportedCommit, Map<String, Object> expectedCommit) {
    // The product base URL is both the expected instance_url value and the prefix of the commit
    // link.
    String instanceUrl = Product.BITBUCKET.getBaseUrl();
    String commitHash = (String) expectedCommit.get("id");
    // Example: project PRJ, repository repo and hash abc123 give the base URL followed by
    // /projects/PRJ/repos/repo/commits/abc123.
    String url =
        instanceUrl
            + "/projects/"
            + expectedCommit.get("project")
            + "/repos/"
            + expectedCommit.get("repository")
            + "/commits/"
            + commitHash;
    // String.valueOf turns a numeric id such as 42 into "42" to match the text column; a missing
    // id becomes "null".
    String repositoryId = String.valueOf(expectedCommit.get("repositoryId"));

    // author and committer must be maps; a missing one throws NullPointerException when its
    // emailAddress is read.
    Map<?, ?> author = (Map<?, ?>) expectedCommit.get("author");
    String authorEmail = String.valueOf(author.get("emailAddress"));
    // Timestamps must be Long epoch milliseconds, because the CSV dates are converted to epoch
    // millis for comparison and a non-Long value fails the cast.
    Long authoredDate = (Long) expectedCommit.get("authorTimestamp");

    Map<?, ?> committer = (Map<?, ?>) expectedCommit.get("committer");
    String committerEmail = String.valueOf(committer.get("emailAddress"));
    Long committedDate = (Long) expectedCommit.get("committerTimestamp");

    // As with build descriptions, the message is expected cut to its first 2,000 characters; a
    // null message stays null.
    String commitMessage = StringUtils.left((String) expectedCommit.get("message"), 2_000);

    return ImmutableMap.<String, Executable>builder()
        .put(
            "commit_hash",
            () -> assertThat(exportedCommit.get("commit_hash")).isEqualTo(commitHash))
        .put(
            "instance_url",
            () -> assertThat(exportedCommit.get("instance_url")).isEqualTo(instanceUrl))
        .put("url", () -> assertThat(exportedCommit.get("url")).isEqualTo(url))
        .put(
            "commit_message",
            () -> assertThat(exportedCommit.get("commit_message")).isEqualTo(commitMessage))
        .put(
            "repository_id",
            () -> assertThat(exportedCommit.get("repository_id")).isEqualTo(repositoryId))
        .put(
            "author_email",
            () -> assertThat(exportedCommit.get("author_email")).isEqualTo(authorEmail))
        .put(
            "authored_date",
            () ->
                assertThat(exportedCommit.getInstantAsEpochMilli("authored_date"))
                    .isEqualTo(authoredDate))
        .put(
            "committer_email",
            () -> assertThat(exportedCommit.get("committer_email")).isEqualTo(committerEmail))
        .put(
            "committed_date",
            () ->
                assertThat(exportedCommit.getInstantAsEpochMilli("committed_date"))
                    .isEqualTo(committedDate))
        .build();
  }
}
