/*
 * Checks a pull-request activity CSV export against activities read through RestHelper. Two checks
 * support filtering: every exported activity must be dated no earlier than a given instant, and
 * none of a list of skipped activities may appear in the export. The field comparison is driven by
 * the exported records, each matched to an expected activity by id. It uses the same pattern of a
 * keyed Executable map, a header check and assertAll.
 */
package it.com.tormevex.business.insights.bitbucket.rest.asserters;

import static com.atlassian.business.insights.utils.CommonAssertions.assertAllHeadersAreTested;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertAll;

import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.business.insights.bitbucket.rest.helpers.RestHelper;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.function.Executable;

public final class PullRequestActivityAsserter {

  private PullRequestActivityAsserter() {
    // prevent instantiation of the class
  }

  /**
   * Every record's created_date must be at or after the given instant, e.g. an activity at
   * 10:00:59 fails against 10:01:00 while one at exactly 10:01:00 passes; an empty export passes.
   */
  public static void assertAllActivitiesWereCreatedAtOrAfter(
      List<CsvRecord> exportedPullRequestActivities, Instant nextMinute) {
    assertThat(exportedPullRequestActivities)
        .allSatisfy(record -> assertThat(record.getInstant("created_date")).isAfterOrEqualTo(nextMinute));
  }

  public static void assertActivitiesWereNotExported(
      List<CsvRecord> exportedPullRequestActivities,
      List<RestHelper.RestPullRequestActivity> skippedPullRequestActivities) {
    // Exported ids are collected once into a set, so each skipped id costs a single lookup.
    final Set<Long> exportedActivityIds =
        exportedPullRequestActivities.stream()
            .map(activity -> activity.getLong("activity_id"))
            .collect(Collectors.toSet());

    // Each skipped id is boxed to Long for the set lookup; an empty skipped list yields false and
    // so passes.
    final boolean atLeastOneSkippedActivityWasExported =
        skippedPullRequestActivities.stream()
            .mapToLong(RestHelper.RestPullRequestActivity::getActivityId)
            .anyMatch(exportedActivityIds::contains);

    assertThat(atLeastOneSkippedActivityWasExported).isFalse();
  }

  public static void doPullRequestActivitiesAssertion(
      List<CsvRecord> exportedPullRequestActivities,
      List<RestHelper.RestPullRequestActivity> expectedPullRequestActivities) {
    // The loop runs over exported records, not expected ones, and sizes are not compared. Each
    // exported id needs an expected match, while expected activities absent from the export raise
    // nothing here.
    exportedPullRequestActivities.forEach(
        exportedPullRequestActivity -> {
          // The id is read as an int and compared with getActivityId by numeric equality.
          int activityId = exportedPullRequestActivity.getInt("activity_id");

          // If no expected activity has the exported id, this aborts with a RuntimeException
          // naming that id.
          RestHelper.RestPullRequestActivity expectedPullRequestActivity =
              expectedPullRequestActivities.stream()
                  .filter(
                      pullRequestActivity -> pullRequestActivity.getActivityId() == activityId)
                  .findFirst()
                  .orElseThrow(
                      () ->
                          new RuntimeException(
                              String.format(
                                  "Could not find CSV record with 'activityId' value '%s'",
                                  activityId)));

          doPullRequestActivityAssertion(exportedPullRequestActivity, expectedPullRequestActivity);
        });
  }

  private static void doPullRequestActivityAssertion(
      CsvRecord exportedPullRequestActivity,
      RestHelper.RestPullRequestActivity expectedPullRequestActivity) {
    Map<String, Executable> expectations =
        buildExpectations(exportedPullRequestActivity, expectedPullRequestActivity);
    // Runs before assertAll, so a failing header check stops the field checks.
    assertAllHeadersAreTested(exportedPullRequestActivity, expectations);

    assertAll(expectations.values());
  }

  private static Map<String, Executable> buildExpectations(
      CsvRecord exportedPullRequestActivity,
      RestHelper.RestPullRequestActivity expectedPullRequestActivity) {
    // created_date is compared as raw text, not parsed. additional_information is parsed from JSON
    // and must contain every expected entry, with extra exported keys allowed, e.g. {a:1,b:2}
    // passes against expected {a:1}.
    return ImmutableMap.<String, Executable>builder()
        .put(
            "pull_request_id",
            () ->
                assertThat(exportedPullRequestActivity.get("pull_request_id"))
                    .isEqualTo(expectedPullRequestActivity.getPullRequestId()))
        .put(
            "activity_id",
            () ->
                assertThat(exportedPullRequestActivity.getInt("activity_id"))
                    .isEqualTo(expectedPullRequestActivity.getActivityId()))
        .put(
            "author_id",
            () ->
                assertThat(exportedPullRequestActivity.getInt("author_id"))
                    .isEqualTo(expectedPullRequestActivity.getAuthorId()))
        .put(
            "created_date",
            () ->
                assertThat(exportedPullRequestActivity.get("created_date"))
                    .isEqualTo(expectedPullRequestActivity.getCreatedDate()))
        .put(
            "action",
            () ->
                assertThat(exportedPullRequestActivity.get("action"))
                    .isEqualTo(expectedPullRequestActivity.getAction()))
        .put(
            "additional_information",
            () ->
                assertThat(
                        exportedPullRequestActivity.getMapFromJsonString("additional_information"))
                    .containsAllEntriesOf(expectedPullRequestActivity.getAdditionalInformation()))
        .build();
  }
}
