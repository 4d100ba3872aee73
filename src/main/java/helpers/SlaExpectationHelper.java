/*
 * Builds the expected SLA rows for an issue from its REST JSON and wraps checks of CSV export
 * columns as JUnit Executables. constructExpectedSlaCycles turns each SLA cycle found in the issue
 * JSON into a map keyed by export column name. constructSlaColumnAssertion then compares one
 * column of a CsvRecord with one value from such a map.
 */
package helpers;

import com.atlassian.business.insights.core.util.DateTimeConverter;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.jsm.JsmResources;
import com.atlassian.servicedesk.internal.rest.sla.response.SLAFieldResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.restassured.path.json.JsonPath;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.assertj.core.data.Offset;
import org.junit.jupiter.api.function.Executable;

public final class SlaExpectationHelper {

    /**
     * Completed SLA cycles contain:
     * - cycle_type
     * - start_time
     * - stop_time
     * - remaining_time
     * - elapsed_time
     * - goal_duration
     */
    static final int EXPECTED_NUMBER_OF_ASSERTIONS_COMPLETED_SLA_CYCLE = 9;

    /**
     * Ongoing SLA cycle contains:
     * - cycle_type
     * - start_time
     * - remaining_time
     * - paused
     */
    static final int EXPECTED_NUMBER_OF_ASSERTIONS_ONGOING_SLA_CYCLE = 7;

    private SlaExpectationHelper() {
    }

    /**
     * Rows follow the order that getAllSlas returns, with each SLA's completed cycles before its
     * ongoing one. An SLA with no custom field value in the issue JSON adds no rows.
     */
    static List<Map<String, Object>> constructExpectedSlaCycles(final JsonPath expectedIssue, final JsmResources jsmResources) {
        final List<SLAFieldResponse> jirasCurrentSlas = jsmResources.getAllSlas().fields;
        final List<Map<String, Object>> expectedCycles = new ArrayList<>();

        jirasCurrentSlas.forEach(jiraSla -> {
            // For an SLA whose id is 10020, the path read is fields.customfield_10020.
            final Map<String, Object> issueSla = expectedIssue.getMap("fields.customfield_" + jiraSla.id);
            if (issueSla != null && issueSla.containsKey("completedCycles")) {
                final List<Map> completedCycles = (List<Map>) issueSla.get("completedCycles");
                expectedCycles.addAll(completedCycles.stream()
                    .map(cycle -> mapApiCycleToCsvRow(expectedIssue, issueSla, cycle, "Completed"))
                    .collect(Collectors.toList()));
            }
            if (issueSla != null && issueSla.containsKey("ongoingCycle")) {
                expectedCycles.add(mapApiCycleToCsvRow(expectedIssue, issueSla, (Map) issueSla.get("ongoingCycle"), "Ongoing"));
            }
        });
        return expectedCycles;
    }

    static Map<String, Executable> constructSlaColumnAssertion(
        final CsvRecord csvRecord,
        final Map<String, Object> cycle,
        final String columnName,
        final Object columnValue) {

        // The key joins the column name with the row's hash code, so one column checked for
        // different cycles normally gets distinct keys.
        final String uniqueAssertionKey = columnName + cycle.hashCode();
        // A null on either side becomes an empty string, so in the string branch a missing cell
        // matches a missing expected value.
        final String actualValue = Objects.toString(csvRecord.get(columnName), "");
        final String expectedValue = Objects.toString(columnValue, "");

        final String failureMsg = String.format("Column[%s] for issue[%s] not matching. Expected [%s], actual [%s]",
            columnName, cycle.get("issue_id"), expectedValue, actualValue);

        // Durations are compared as longs within 30,000 ms either way: an expected 120000 accepts
        // any actual value from 90000 to 150000. An empty value makes Long.valueOf throw, but only
        // when the Executable runs.
        if (ImmutableList.of("elapsed_time", "remaining_time").contains(columnName)) {
            final long timeOffsetInMillis = 30000;
            return ImmutableMap.of(uniqueAssertionKey,
                () -> Assertions.assertThat(Long.valueOf(actualValue))
                    .withFailMessage(failureMsg)
                    .isCloseTo(Long.valueOf(expectedValue), Offset.offset(timeOffsetInMillis))
            );
        } else {
            // Every other column, timestamps included, must match as an exact string.
            return ImmutableMap.of(uniqueAssertionKey,
                () -> Assertions.assertThat(actualValue)
                    .withFailMessage(failureMsg)
                    .isEqualTo(expectedValue)
            );
        }
    }

    /**
     * Every row holds issue_id, sla_id, sla_name, cycle_type, start_time and remaining_time.
     * Ongoing adds paused, giving 7 keys, and Completed adds stop_time, elapsed_time and
     * goal_duration, giving 9, the two constant values above.
     */
    private static Map<String, Object> mapApiCycleToCsvRow(
        final JsonPath expected,
        final Map<String, Object> issueSla,
        final Map cycle,
        final String type) {

        final Map<String, Object> cycleRow = new HashMap<>();

        cycleRow.put("issue_id", expected.getString("id"));
        cycleRow.put("sla_id", issueSla.get("id"));
        cycleRow.put("sla_name", issueSla.get("name"));
        cycleRow.put("cycle_type", type);

        cycleRow.put("start_time", getSlaEpochMillisValue(cycle, "startTime"));
        cycleRow.put("remaining_time", ((Map) cycle.get("remainingTime")).get("millis"));

        if (type.equals("Ongoing")) {
            cycleRow.put("paused", cycle.get("paused"));
        }
        if (type.equals("Completed")) {
            cycleRow.put("stop_time", getSlaEpochMillisValue(cycle, "stopTime"));
            cycleRow.put("elapsed_time", ((Map) cycle.get("elapsedTime")).get("millis"));
            cycleRow.put("goal_duration", ((Map) cycle.get("goalDuration")).get("millis"));
        }

        return cycleRow;
    }

    /**
     * Returns an empty string when the key is missing or null. Otherwise it converts the nested
     * epochMillis into the export's date-time text through DateTimeConverter.
     */
    private static String getSlaEpochMillisValue(final Map cycle, final String key) {
        if (cycle.containsKey(key) && cycle.get(key) != null) {
            final Long millis = (Long) ((Map) cycle.get(key)).get("epochMillis");
            return DateTimeConverter.convertTimestampToDateTime(Instant.ofEpochMilli(millis));
        }
        return "";
    }
}
