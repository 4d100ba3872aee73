/*
 * Builds JUnit Executables keyed by a column or item name, each comparing exported CSV rows with
 * values from Jira's REST API or from expected beans. Issue-row and SLA details are handed to
 * IssueRecordExpectationProvider and SlaExpectationHelper. Rows are first paired with expectations
 * by key columns: issue and field ids for custom fields, issue, SLA, cycle type and start time for
 * SLAs, and issue, change log and field for history. Only then are their other columns compared.
 * Dates are compared to the second, and history text after carriage-return normalization.
 */
package helpers;

import com.atlassian.business.insights.jira.extract.customfields.jsm.entity.ApprovalDocument;
import com.atlassian.business.insights.jira.extract.history.api.IssueHistoryDetails;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.files.FileHelper;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.product.jira.jsm.JsmResources;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.jira.testkit.client.UsersAndGroupsControl;
import com.google.common.collect.ImmutableMap;

import io.restassured.path.json.JsonPath;

import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.function.Executable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Expectations for the rows of exported Jira CSV files, built from what Jira's REST API reports.
 */
public final class CsvExpectations {

    /**
     * The exported status category name of each Jira status category key.
     */
    public static final Map<String, String> EXPECTED_STATUS_CATEGORY_NAMES = ImmutableMap.of(
            "new", "New",
            "indeterminate", "In Progress",
            "done", "Complete",
            "undefined", "");

    private CsvExpectations() {
    }

    /**
     * Turns {@code service_desk} into {@code Service Desk}; null stays null.
     */
    public static String snakeCaseToCapitalizedSentence(String snakeCase) {
        // Example: service_desk splits into service and desk, each capitalized, then joined as
        // Service Desk; an empty string stays empty, and a double underscore leaves an empty
        // piece, so a__b becomes A  B with two spaces.
        return snakeCase == null ? null : Arrays.stream(snakeCase.split("_"))
                .map(StringUtils::capitalize)
                .collect(Collectors.joining(" "));
    }

    /**
     * The id of the user whose name is at the path of the issue, or null when there is none or the user is gone.
     */
    public static String getUserIdFromName(JsonPath expected, UsersAndGroupsControl users, String jsonPath) {
        String username = expected.getString(jsonPath);
        UserDTO user = username == null ? null : users.getUserByName(username);
        // The numeric id is given as text so it can be compared with an exported cell.
        return user == null ? null : String.valueOf(user.getId());
    }

    /**
     * An assertion per column of an exported issue row, for the schema version.
     */
    public static Map<String, Executable> buildIssueRecordExpectations(CsvRecord actual, JsonPath expected,
                                                                       CoreResources coreResources, int schemaVersion) {
        // The schema version selects which creator builds the column checks; its map is returned
        // unchanged.
        return IssueRecordExpectationProvider.getIssueRecordExpectationCreator(schemaVersion).create(actual, expected, coreResources);
    }

    /**
     * An assertion per expected custom field value: the row of that issue and field exists, has the field's name, and
     * has the value, checked by the field's own asserter (given the actual value first) where it has one.
     */
    public static Map<String, Executable> buildIssueFieldsExpectations(Set<CsvRecord> actual, Set<SimpleCustomField> expected) {
        Map<String, Executable> expectations = new HashMap<>();
        // Keys join issue id and field id, e.g. 10001/customfield_10100; two expected fields with
        // the same pair keep only the last check, since put replaces the earlier one.
        expected.forEach(field -> expectations.put(field.getIssueId() + "/" + field.getFieldId(), () -> {
            // Only the first row with the same issue and field id is checked; further matching
            // rows are ignored.
            CsvRecord record = actual.stream()
                    .filter(row -> field.getIssueId().equals(row.get("issue_id")) && field.getFieldId().equals(row.get("field_id")))
                    .findFirst()
                    .orElseThrow(() -> new AssertionError("No exported value of " + field.getFieldId() + " for issue " + field.getIssueId()));
            assertEquals(field.getFieldName(), record.get("field_name"));
            // A custom asserter gets the exported cell first and the expected value second;
            // without one, plain equality is used with the expected value first.
            if (field.getCustomValueAsserter() != null) {
                field.getCustomValueAsserter().accept(record.get("field_value"), field.getFieldValue());
            } else {
                assertEquals(field.getFieldValue(), record.get("field_value"));
            }
        }));
        return expectations;
    }

    /**
     * Assertions that the exported SLA cycles of an issue are those its SLA fields report, column by column.
     */
    public static Map<String, Executable> buildSlaFieldsExpectations(Set<CsvRecord> actualSlas, JsonPath issueJson,
                                                                     JsmResources jsmResources) {
        // Each expected cycle is a map from column name to value, built from the issue's SLA
        // fields.
        List<Map<String, Object>> cycles = SlaExpectationHelper.constructExpectedSlaCycles(issueJson, jsmResources);
        Map<String, Executable> expectations = new HashMap<>();
        // Compares totals only, so an exported row that no cycle matches is caught here and
        // nowhere else.
        expectations.put("number of cycles", () -> assertEquals(cycles.size(), actualSlas.size()));
        for (Map<String, Object> cycle : cycles) {
            // Completed and ongoing cycles have different column counts, checked against the size
            // of the expected map.
            int expectedColumns = "Completed".equals(cycle.get("cycle_type"))
                    ? SlaExpectationHelper.EXPECTED_NUMBER_OF_ASSERTIONS_COMPLETED_SLA_CYCLE
                    : SlaExpectationHelper.EXPECTED_NUMBER_OF_ASSERTIONS_ONGOING_SLA_CYCLE;
            // The hash code keeps keys apart per cycle; two cycles with equal contents share a
            // key, so only one entry survives.
            expectations.put("columns" + cycle.hashCode(), () -> assertEquals(expectedColumns, cycle.size()));
            // Rows match on these four columns compared as text; a null expected value becomes an
            // empty string, so a missing start time matches only a cell read as empty.
            Optional<CsvRecord> row = actualSlas.stream()
                    .filter(record -> List.of("issue_id", "sla_id", "cycle_type", "start_time").stream()
                            .allMatch(column -> Objects.toString(cycle.get(column), "").equals(record.get(column))))
                    .findFirst();
            // Without a row, the column checks cannot run, so a single failing check is recorded
            // instead.
            if (row.isEmpty()) {
                expectations.put("row" + cycle.hashCode(), () -> fail("No exported SLA cycle " + cycle));
                continue;
            }
            // Every column of the cycle adds the helper's checks for that column against the
            // matched row.
            cycle.forEach((column, value) ->
                    expectations.putAll(SlaExpectationHelper.constructSlaColumnAssertion(row.get(), cycle, column, value)));
        }
        return expectations;
    }

    /**
     * An assertion per column of the issue history file, each checking that column of every expected change against
     * its exported row (found by issue, change and field), plus one that the numbers of changes match.
     */
    public static Map<String, Executable> buildIssueHistoryExpectations(List<CsvRecord> actual, List<IssueHistoryDetails> expected) {
        // Each expected change is paired with the first row whose issue id, change log id and
        // field agree; an absent expected field matches an empty field cell. Changes without a row
        // are left out and only counted below.
        Map<IssueHistoryDetails, CsvRecord> rows = new HashMap<>();
        expected.forEach(details -> actual.stream()
                .filter(row -> Objects.equals(details.getIssueId().orElse(null), row.getLong("issue_id"))
                        && Objects.equals(details.getChangelogId().orElse(null), row.getLong("changelog_id"))
                        && Objects.equals(details.getField().orElse(""), row.get("field")))
                .findFirst()
                .ifPresent(row -> rows.put(details, row)));
        Map<String, Executable> expectations = new HashMap<>();
        // Both counts are needed: equal totals alone would pass when one change found no row while
        // an extra row matched no change.
        expectations.put("number of changes", () -> {
            assertEquals(expected.size(), actual.size());
            assertEquals(expected.size(), rows.size(), "Changes without an exported row");
        });
        // The column checks run over paired changes only; ids become strings because columns are
        // compared as text.
        expectations.put("issue_id", forEachChange(rows, details -> details.getIssueId().map(String::valueOf).orElse(null), "issue_id"));
        expectations.put("changelog_id",
                forEachChange(rows, details -> details.getChangelogId().map(String::valueOf).orElse(null), "changelog_id"));
        // Both sides are cut to whole seconds, so 12:00:01.750 and 12:00:01 compare equal.
        expectations.put("created_date", () -> rows.forEach((details, row) -> assertEquals(
                details.getCreatedDate().map(date -> date.truncatedTo(ChronoUnit.SECONDS)).orElse(null),
                row.getInstant("created_date").truncatedTo(ChronoUnit.SECONDS))));
        expectations.put("field_type", forEachChange(rows, details -> details.getFieldType().orElse(null), "field_type"));
        expectations.put("field", forEachChange(rows, details -> details.getField().orElse(null), "field"));
        expectations.put("from", forEachChange(rows, details -> details.getFrom().orElse(null), "from"));
        expectations.put("from_string", forEachChange(rows, details -> details.getFromString().orElse(null), "from_string"));
        expectations.put("to", forEachChange(rows, details -> details.getTo().orElse(null), "to"));
        expectations.put("to_string", forEachChange(rows, details -> details.getToString().orElse(null), "to_string"));
        expectations.put("author_key", forEachChange(rows, details -> details.getAuthorKey().orElse(null), "author_key"));
        expectations.put("author_id", forEachChange(rows, details -> details.getAuthorId().map(String::valueOf).orElse(null), "author_id"));
        // expected changes come from the change log, which has no additional information to compare
        expectations.put("additional_information", () -> { });
        return expectations;
    }

    /**
     * Checks that the exported approvals are the expected ones, in any order; dates are compared to the second, as
     * exported.
     */
    public static void doApprovalCsvAssertions(List<CsvRecord> actual, List<ApprovalDocument> expected) {
        // Each row is rebuilt as an ApprovalDocument, with the id columns read from JSON arrays,
        // so the comparison relies on the document's own equality.
        List<ApprovalDocument> exported = actual.stream()
                .map(row -> ApprovalDocument.builder(row.getLong("issue_id"))
                        .setName(row.get("name"))
                        .setDecision(row.get("decision"))
                        .setApprovals(ids(row, "approvals"))
                        .setRejections(ids(row, "rejections"))
                        .setOtherApprovers(ids(row, "other_approvers"))
                        .setCreatedDate(row.getInstant("created_date"))
                        .build())
                .collect(Collectors.toList());
        // Only the expected dates are truncated to the second; the exported side is used as read.
        List<ApprovalDocument> expectedToTheSecond = expected.stream()
                .map(approval -> ApprovalDocument.builder(approval.getIssueId())
                        .setName(approval.getName())
                        .setDecision(approval.getDecision())
                        .setApprovals(approval.getApprovals())
                        .setRejections(approval.getRejections())
                        .setOtherApprovers(approval.getOtherApprovers())
                        .setCreatedDate(approval.getCreatedDate().truncatedTo(ChronoUnit.SECONDS))
                        .build())
                .collect(Collectors.toList());
        // Same elements in any order with equal counts, so an approval listed twice must appear
        // twice on both sides.
        Assertions.assertThat(exported).containsExactlyInAnyOrderElementsOf(expectedToTheSecond);
    }

    private static Executable forEachChange(Map<IssueHistoryDetails, CsvRecord> rows, Function<IssueHistoryDetails, String> expected,
                                            String column) {
        // The check loops over every paired change, normalizing carriage returns on both sides
        // first; it passes trivially when no change was paired.
        return () -> rows.forEach((details, row) -> CommonAssertions.assertThatStringsEqual(
                FileHelper.normalizeCarriageReturn(expected.apply(details)), FileHelper.normalizeCarriageReturn(row.get(column))));
    }

    private static List<Long> ids(CsvRecord row, String column) {
        // The column holds a JSON array whose entries become longs.
        return row.getListFromJsonString(column).stream().map(Long::valueOf).collect(Collectors.toList());
    }
}
