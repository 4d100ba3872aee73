/*
 * Builds, for each issue export schema version, a map from CSV column name to a deferred JUnit
 * assertion that compares one exported CSV issue record with the same issue's REST JSON. A caller
 * picks a creator by version through getIssueRecordExpectationCreator, then calls it with the CSV
 * row, the JSON and the core resources. Each creator first resolves user ids, the base URL and a
 * date converter, and its lambdas capture these values. No assertion runs until its Executable is
 * executed. The version 2 map has the same checks as version 1 but has no creator, reporter or
 * assignee display-name columns.
 */
package helpers;

import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.jira.testkit.client.UsersAndGroupsControl;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.google.common.collect.ImmutableMap;

import io.restassured.path.json.JsonPath;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.function.Executable;

import static com.atlassian.business.insights.utils.CommonAssertions.assertThatDatesEqual;
import static com.atlassian.business.insights.utils.CommonAssertions.assertThatLongsEqual;
import static com.atlassian.business.insights.utils.CommonAssertions.assertThatStringsEqual;
import static com.atlassian.business.insights.utils.files.FileHelper.normalizeCarriageReturn;
import static helpers.CsvExpectations.EXPECTED_STATUS_CATEGORY_NAMES;
import static helpers.CsvExpectations.snakeCaseToCapitalizedSentence;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;

/**
 * Class that provides expectation mappings between a CSV report
 * represented by {@link CsvRecord} class and
 * {@link io.restassured.path.json.JsonPath} object as the single
 * source of truth, using expected Assertions.
 *
 * <p>To set correct expectations, this class uses {@link com.atlassian.jira.testkit.client.UsersAndGroupsControl}.
 */
public class IssueRecordExpectationProvider {
    /**
     * Registry of expectation creators keyed by schema version; the two method references both fit
     * IssueRecordExpectation, so callers never depend on which private method backs a version.
     */
    @SuppressWarnings("unchecked")
    private static final Map<Integer, IssueRecordExpectation> ISSUE_RECORD_EXPECTATIONS = ImmutableMap.<Integer, IssueRecordExpectation>builder()
            .put(1, IssueRecordExpectationProvider::createIssueSchemaV1RecordExpectations)
            .put(2, IssueRecordExpectationProvider::createIssueSchemaV2RecordExpectations)
            .build();

    /**
     * Returns the creator for a schema version, for example 2 gives the version 2 builder, while
     * any unregistered version such as 0 or 3 is rejected rather than returning null.
     */
    public static IssueRecordExpectation getIssueRecordExpectationCreator(int schemaVersion) {
        if (ISSUE_RECORD_EXPECTATIONS.containsKey(schemaVersion)) {
            return ISSUE_RECORD_EXPECTATIONS.get(schemaVersion);
        }
        // Fails fast so a test for an unsupported schema stops here instead of later on a null
        // creator.
        throw new IllegalArgumentException("IssueSchemaExpectation is not available for schemaVersion " + schemaVersion);
    }

    /**
     * Version 1 map: the lookups below run eagerly when the map is built, so a failure while
     * resolving a user id or the base URL surfaces before any column assertion executes.
     */
    private static Map<String, Executable> createIssueSchemaV1RecordExpectations(CsvRecord actual, JsonPath expected,
                                                                                 CoreResources coreResources) {
        // The test-kit user control is needed to turn JSON user names into the ids that the CSV
        // holds.
        UsersAndGroupsControl userControl = coreResources.usersAndGroups();
        // Mocked instance for DateConversionUtil to work with current Host time zone
        TimeZoneManager timeZoneManager = mock(TimeZoneManager.class);
        // Lenient stubbing keeps Mockito strict stubs from reporting an unused stub, because the
        // converter is only used by the due_date check, which may return early or never be run.
        lenient().when(timeZoneManager.getDefaultTimeZone()).thenReturn(TimeZone.getDefault());
        // This converter turns date-only due dates into instants in the JVM default zone, matching
        // the host that produced the export.
        DateConversionUtil dateConversionUtil = new DateConversionUtil(timeZoneManager);

        String projectKey = expected.getString("fields.project.key");
        // Ids are resolved once here and captured by the lambdas, so each assertion only compares
        // strings.
        String assigneeId = CsvExpectations.getUserIdFromName(expected, userControl, "fields.assignee.name");
        String creatorId = CsvExpectations.getUserIdFromName(expected, userControl, "fields.creator.name");
        String reporterId = CsvExpectations.getUserIdFromName(expected, userControl, "fields.reporter.name");
        // Archived-by is resolved the same way as the other users, from the name under
        // fields.archivedby.
        String archivedByUserId = CsvExpectations.getUserIdFromName(expected, userControl, "fields.archivedby.name");
        // The configured base URL, possibly with a context path, is the expected instance_url and
        // the prefix of each issue url.
        String baseUrl = coreResources.generalConfiguration().getEnvironmentData().getBaseUrl().toString();

        // Each entry is keyed by the CSV column it checks; ImmutableMap keeps insertion order and
        // rejects duplicate keys at build time.
        return ImmutableMap.<String, Executable>builder()
                .put("id", () -> assertThat(actual.getLong("id")).isEqualTo(expected.getLong("id")))
                .put("instance_url", () -> assertThatStringsEqual(baseUrl, actual.get("instance_url"))) // we use baseUrl as it may contain additional context https://<baseUrl>/<context>/...
                .put("key", () -> assertThatStringsEqual(expected.getString("key"), actual.get("key")))
                .put("url", () -> assertThatStringsEqual(baseUrl + "/browse/" + expected.getString("key"), actual.get("url")))
                .put("project_key", () -> assertThatStringsEqual(projectKey, actual.get("project_key")))
                .put("project_name", () -> assertThatStringsEqual(expected.getString("fields.project.name"), actual.get("project_name")))
                .put("project_type", () -> assertThatStringsEqual(snakeCaseToCapitalizedSentence(expected.getString("fields.project.projectTypeKey")), "Service".equals(actual.get("project_type")) ? "Service Desk" : actual.get("project_type")))
                .put("project_category", () -> assertThatStringsEqual(expected.getString("fields.project.projectCategory.name"),
                        actual.get("project_category")))
                .put("issue_type", () -> assertThatStringsEqual(expected.getString("fields.issuetype.name"), actual.get("issue_type")))
                .put("summary", () -> assertThatStringsEqual(expected.getString("fields.summary"), actual.get("summary")))
                .put("description", () -> assertThatStringsEqual(
                        normalizeCarriageReturn(expected.getString("fields.description")),
                        normalizeCarriageReturn(actual.get("description"))
                ))
                .put("environment", () -> assertThatStringsEqual(
                        normalizeCarriageReturn(expected.getString("fields.environment")),
                        normalizeCarriageReturn(actual.get("environment"))
                ))
                .put("creator_id", () -> assertThatStringsEqual(creatorId, actual.get("creator_id")))
                .put("creator_name", () -> assertThatStringsEqual(expected.getString("fields.creator.displayName"), actual.get("creator_name")))
                .put("reporter_id", () -> assertThatStringsEqual(reporterId, actual.get("reporter_id")))
                .put("reporter_name", () -> assertThatStringsEqual(expected.getString("fields.reporter.displayName"), actual.get("reporter_name")))
                .put("assignee_id", () -> assertThatStringsEqual(assigneeId, actual.get("assignee_id")))
                .put("assignee_name", () -> assertThatStringsEqual(expected.getString("fields.assignee.displayName"), actual.get("assignee_name")))
                .put("status", () -> assertThatStringsEqual(expected.getString("fields.status.name"), actual.get("status")))
                .put("status_category",
                        () -> assertThatStringsEqual(EXPECTED_STATUS_CATEGORY_NAMES.get(expected.getString("fields.status.statusCategory.key")), actual.get("status_category")))
                .put("priority_sequence", () -> {
                    // Read from the CSV first, so a non-numeric cell fails here whichever branch
                    // follows.
                    long prioritySequence = actual.getLong("priority_sequence");
                    // Priority ids above 10 are treated as custom, and their CSV sequence is not
                    // tied to the id; for example id 3 must give sequence 3, while a custom id
                    // such as 10000 only needs a positive sequence.
                    boolean isCustomPriorityIdType = expected.getLong("fields.priority.id") > 10;
                    if (isCustomPriorityIdType) {
                        // For custom priorities the only rule checked is that the sequence is
                        // greater than zero.
                        assertThat(prioritySequence > 0).isTrue();
                    } else {
                        // Built-in priorities must export their JSON id unchanged as the sequence.
                        assertThat(prioritySequence).isEqualTo(expected.getLong("fields.priority.id"));
                    }
                })
                .put("priority_name", () -> assertThatStringsEqual(expected.getString("fields.priority.name"), actual.get("priority_name")))
                .put("resolution", () -> {
                    // Resolution name is read through JsonPath and compared as a string with the
                    // CSV cell.
                    String expectedResolution = expected.getString("fields.resolution.name");
                    assertThatStringsEqual(expectedResolution, actual.get("resolution"));
                })
                .put("watcher_count", () -> assertThat(actual.getLong("watcher_count")).isEqualTo(expected.getLong("fields.watches.watchCount")))
                .put("vote_count", () -> assertThat(actual.getLong("vote_count")).isEqualTo(expected.getLong("fields.votes.votes")))
                .put("created_date", () -> assertThatDatesEqual(expected.getString("fields.created"), actual.get("created_date")))
                .put("resolution_date", () -> assertThatDatesEqual(expected.getString("fields.resolutiondate"), actual.get("resolution_date")))
                .put("updated_date", () -> assertThatDatesEqual(expected.getString("fields.updated"), actual.get("updated_date")))
                .put("due_date", () -> {
                    // Due date in JSON is a plain date, while the CSV holds a full date-time with
                    // an offset, so the two are compared as instants.
                    String expectedDueDate = expected.get("fields.duedate");
                    String actualDueDate = actual.get("due_date");

                    // An issue with no due date on either side has nothing to compare, so the
                    // check passes at once; if only one side is blank the code still goes on to
                    // parse both values.
                    if (isBlank(expectedDueDate) && isBlank(actualDueDate)) {
                        return;
                    }

                    // Interprets the JSON date as the start of that day in the host zone supplied
                    // by the mocked TimeZoneManager.
                    Instant expectedDueDateInstant = dateConversionUtil.parseDateAsLocalStartOfDay(expectedDueDate);
                    // The CSV value is parsed by its own offset, so the two instants match
                    // whenever they denote the same moment, even with different offsets.
                    Instant actualDueDateInstant = DateConversionUtil.parseIsoOffsetDatetime(actualDueDate);
                    assertThat(actualDueDateInstant).isEqualTo(expectedDueDateInstant);
                })
                .put("estimate", () -> assertThatLongsEqual(expected.getString("fields.timeestimate"), actual.get("estimate")))
                .put("original_estimate", () -> assertThatLongsEqual(expected.getString("fields.aggregatetimeoriginalestimate"), actual.get("original_estimate")))
                .put("time_spent", () -> {
                    // Time spent is derived from the individual worklog entries rather than from a
                    // single JSON total.
                    List<Map<String, Object>> worklogs = expected.getList("fields.worklog.worklogs");
                    // Skipped when the JSON has no worklogs or the CSV cell is blank, so only a
                    // present value is checked against the sum.
                    if (worklogs != null && !worklogs.isEmpty() && !isBlank(actual.get("time_spent"))) {
                        // Sums timeSpentSeconds over all entries; for example worklogs of 3600 and
                        // 1800 seconds give 5400, which must equal the CSV cell as a number.
                        Integer totalTimeSpent = worklogs.stream()
                                .map(w -> (Integer)w.get("timeSpentSeconds"))
                                .reduce(0, Integer::sum);
                        assertThatLongsEqual(String.valueOf(totalTimeSpent), actual.get("time_spent"));
                    }
                })
                .put("parent_id", () -> assertThat(actual.get("parent_id"))
                        .isEqualTo(Optional.ofNullable(expected.getString("fields.parent.id")).orElse("")))
                .put("security_level", () -> assertThatStringsEqual(expected.getString("fields.security.name"), actual.get("security_level")))
                .put("labels", () -> {
                    // Labels are compared ignoring order, but the element count must match
                    // exactly, duplicates included.
                    assertThat(actual.getListFromJsonString("labels"))
                            .containsExactlyInAnyOrderElementsOf(expected.getList("fields.labels"));
                })
                .put("components", () -> {
                    // JSON components are objects, so each is reduced to its name before the
                    // order-insensitive comparison with the CSV JSON list.
                    assertThat(actual.getListFromJsonString("components"))
                            .containsExactlyInAnyOrderElementsOf(expected.getList("fields.components").stream()
                                    .map(e -> (Map<String,String>)e)
                                    .map(map -> map.get("name"))
                                    .collect(Collectors.toList()));
                })
                .put("affected_versions", () -> {
                    // Affected versions come from fields.versions and are compared by name,
                    // ignoring order.
                    assertThat(actual.getListFromJsonString("affected_versions"))
                            .containsExactlyInAnyOrderElementsOf(expected.getList("fields.versions").stream()
                                    .map(e -> (Map<String,String>)e)
                                    .map(map -> map.get("name"))
                                    .collect(Collectors.toList()));
                })
                .put("fix_versions", () -> {
                    // Fix versions follow the same name-only, order-insensitive rule, read from
                    // fields.fixVersions.
                    assertThat(actual.getListFromJsonString("fix_versions"))
                            .containsExactlyInAnyOrderElementsOf(expected.getList("fields.fixVersions").stream()
                                    .map(e -> (Map<String,String>)e)
                                    .map(map -> map.get("name"))
                                    .collect(Collectors.toList()));
                })
                .put("archived_by_user_id", () -> assertThatStringsEqual(archivedByUserId, actual.get("archived_by_user_id")))
                .put("archived_date", () -> assertThatDatesEqual(expected.getString("fields.archiveddate"), actual.get("archived_date")))
                .build();
    }

    /**
     * Version 2 map: the same column rules as version 1, minus the creator_name, reporter_name and
     * assignee_name checks, so a version 2 row is not checked for display names.
     */
    private static Map<String, Executable> createIssueSchemaV2RecordExpectations(CsvRecord actual, JsonPath expected,
                                                                                 CoreResources coreResources) {
        // Setup matches version 1: the user control for name-to-id lookups, a leniently stubbed
        // time zone manager for due dates, and the eagerly resolved ids and base URL.
        UsersAndGroupsControl userControl = coreResources.usersAndGroups();
        // Mocked instance for DateConversionUtil to work with current Host time zone
        TimeZoneManager timeZoneManager = mock(TimeZoneManager.class);
        lenient().when(timeZoneManager.getDefaultTimeZone()).thenReturn(TimeZone.getDefault());
        DateConversionUtil dateConversionUtil = new DateConversionUtil(timeZoneManager);

        String projectKey = expected.getString("fields.project.key");
        String assigneeId = CsvExpectations.getUserIdFromName(expected, userControl, "fields.assignee.name");
        String creatorId = CsvExpectations.getUserIdFromName(expected, userControl, "fields.creator.name");
        String reporterId = CsvExpectations.getUserIdFromName(expected, userControl, "fields.reporter.name");
        String archivedByUserId = CsvExpectations.getUserIdFromName(expected, userControl, "fields.archivedby.name");
        String baseUrl = coreResources.generalConfiguration().getEnvironmentData().getBaseUrl().toString();

        // Keys here must match the version 2 CSV column names, because each entry is looked up and
        // run by its column.
        return ImmutableMap.<String, Executable>builder()
                .put("id", () -> assertThat(actual.getLong("id")).isEqualTo(expected.getLong("id")))
                .put("instance_url", () -> assertThatStringsEqual(baseUrl, actual.get("instance_url"))) // we use baseUrl as it may contain additional context https://<baseUrl>/<context>/...
                .put("key", () -> assertThatStringsEqual(expected.getString("key"), actual.get("key")))
                .put("url", () -> assertThatStringsEqual(baseUrl + "/browse/" + expected.getString("key"), actual.get("url")))
                .put("project_key", () -> assertThatStringsEqual(projectKey, actual.get("project_key")))
                .put("project_name", () -> assertThatStringsEqual(expected.getString("fields.project.name"), actual.get("project_name")))
                .put("project_type", () -> assertThatStringsEqual(
                        snakeCaseToCapitalizedSentence(expected.getString("fields.project.projectTypeKey")), "Service".equals(actual.get("project_type")) ? "Service Desk" : actual.get("project_type")
                ))
                .put("project_category", () -> assertThatStringsEqual(
                        expected.getString("fields.project.projectCategory.name"),
                        actual.get("project_category")
                ))
                .put("issue_type", () -> assertThatStringsEqual(expected.getString("fields.issuetype.name"), actual.get("issue_type")))
                .put("summary", () -> assertThatStringsEqual(expected.getString("fields.summary"), actual.get("summary")))
                .put("description", () -> assertThatStringsEqual(
                        normalizeCarriageReturn(expected.getString("fields.description")),
                        normalizeCarriageReturn(actual.get("description"))
                ))
                .put("environment", () -> assertThatStringsEqual(
                        normalizeCarriageReturn(expected.getString("fields.environment")),
                        normalizeCarriageReturn(actual.get("environment"))
                ))
                .put("creator_id", () -> assertThatStringsEqual(creatorId, actual.get("creator_id")))
                .put("reporter_id", () -> assertThatStringsEqual(reporterId, actual.get("reporter_id")))
                .put("assignee_id", () -> assertThatStringsEqual(assigneeId, actual.get("assignee_id")))
                .put("status", () -> assertThatStringsEqual(expected.getString("fields.status.name"), actual.get("status")))
                .put("status_category",
                        () -> assertThatStringsEqual(EXPECTED_STATUS_CATEGORY_NAMES.get(expected.getString("fields.status.statusCategory.key")), actual.get("status_category")))
                .put("priority_sequence", () -> {
                    long prioritySequence = actual.getLong("priority_sequence");
                    // Same custom-priority threshold as version 1: ids above 10 only need a
                    // positive sequence, lower ids must match exactly.
                    boolean isCustomPriorityIdType = expected.getLong("fields.priority.id") > 10;
                    if (isCustomPriorityIdType) {
                        assertThat(prioritySequence > 0).isTrue();
                    } else {
                        assertThat(prioritySequence).isEqualTo(expected.getLong("fields.priority.id"));
                    }
                })
                .put("priority_name", () -> assertThatStringsEqual(expected.getString("fields.priority.name"), actual.get("priority_name")))
                .put("resolution", () -> {
                    String expectedResolution = expected.getString("fields.resolution.name");
                    assertThatStringsEqual(expectedResolution, actual.get("resolution"));
                })
                .put("watcher_count", () -> assertThat(actual.getLong("watcher_count")).isEqualTo(expected.getLong("fields.watches.watchCount")))
                .put("vote_count", () -> assertThat(actual.getLong("vote_count")).isEqualTo(expected.getLong("fields.votes.votes")))
                .put("created_date", () -> assertThatDatesEqual(expected.getString("fields.created"), actual.get("created_date")))
                .put("resolution_date", () -> assertThatDatesEqual(expected.getString("fields.resolutiondate"), actual.get("resolution_date")))
                .put("updated_date", () -> assertThatDatesEqual(expected.getString("fields.updated"), actual.get("updated_date")))
                .put("due_date", () -> {
                    String expectedDueDate = expected.get("fields.duedate");
                    String actualDueDate = actual.get("due_date");

                    // Both blank means no due date on either side, so the check ends here without
                    // parsing.
                    if (isBlank(expectedDueDate) && isBlank(actualDueDate)) {
                        return;
                    }

                    // Same instant comparison as version 1: JSON day start in the host zone
                    // against the CSV offset date-time.
                    Instant expectedDueDateInstant = dateConversionUtil.parseDateAsLocalStartOfDay(expectedDueDate);
                    Instant actualDueDateInstant = DateConversionUtil.parseIsoOffsetDatetime(actualDueDate);
                    assertThat(actualDueDateInstant).isEqualTo(expectedDueDateInstant);
                })
                .put("estimate", () -> assertThatLongsEqual(expected.getString("fields.timeestimate"), actual.get("estimate")))
                .put("original_estimate", () -> assertThatLongsEqual(expected.getString("fields.aggregatetimeoriginalestimate"), actual.get("original_estimate")))
                .put("time_spent", () -> {
                    // Worklog seconds are summed as in version 1 and compared only when worklogs
                    // exist and the CSV cell is not blank.
                    List<Map<String, Object>> worklogs = expected.getList("fields.worklog.worklogs");
                    if (worklogs != null && !worklogs.isEmpty() && !isBlank(actual.get("time_spent"))) {
                        Integer totalTimeSpent = worklogs.stream()
                                .map(w -> (Integer) w.get("timeSpentSeconds"))
                                .reduce(0, Integer::sum);
                        assertThatLongsEqual(String.valueOf(totalTimeSpent), actual.get("time_spent"));
                    }
                })
                .put("parent_id", () -> assertThat(actual.get("parent_id"))
                        .isEqualTo(Optional.ofNullable(expected.getString("fields.parent.id")).orElse("")))
                .put("security_level", () -> assertThatStringsEqual(expected.getString("fields.security.name"), actual.get("security_level")))
                .put("labels", () -> {
                    // Order-insensitive, count-exact comparison of the labels JSON list with the
                    // JSON labels array.
                    assertThat(actual.getListFromJsonString("labels"))
                            .containsExactlyInAnyOrderElementsOf(expected.getList("fields.labels"));
                })
                .put("components", () -> {
                    // Components are compared by name only, ignoring order.
                    assertThat(actual.getListFromJsonString("components"))
                            .containsExactlyInAnyOrderElementsOf(expected.getList("fields.components").stream()
                                    .map(e -> (Map<String, String>) e)
                                    .map(map -> map.get("name"))
                                    .collect(Collectors.toList()));
                })
                .put("affected_versions", () -> {
                    assertThat(actual.getListFromJsonString("affected_versions"))
                            .containsExactlyInAnyOrderElementsOf(expected.getList("fields.versions").stream()
                                    .map(e -> (Map<String, String>) e)
                                    .map(map -> map.get("name"))
                                    .collect(Collectors.toList()));
                })
                .put("fix_versions", () -> {
                    // Fix versions, like affected versions above, are reduced to their names
                    // before the order-insensitive comparison.
                    assertThat(actual.getListFromJsonString("fix_versions"))
                            .containsExactlyInAnyOrderElementsOf(expected.getList("fields.fixVersions").stream()
                                    .map(e -> (Map<String, String>) e)
                                    .map(map -> map.get("name"))
                                    .collect(Collectors.toList()));
                })
                .put("archived_by_user_id", () -> assertThatStringsEqual(archivedByUserId, actual.get("archived_by_user_id")))
                .put("archived_date", () -> assertThatDatesEqual(expected.getString("fields.archiveddate"), actual.get("archived_date")))
                .build();
    }
}
