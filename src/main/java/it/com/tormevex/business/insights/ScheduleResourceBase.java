/*
 * Integration tests for the export schedule REST endpoints. Before each test any existing schedule
 * is deleted, so every test starts with no schedule on the server and tests do not depend on each
 * other's order. A test then posts a schedule configuration through the inherited helpers. Valid
 * configurations are read back and their stored fields compared. Invalid ones are checked by the
 * key of the first error in the response body and, for some cases, by confirming that no schedule
 * was stored.
 */
package it.com.tormevex.business.insights;

import com.atlassian.business.insights.api.schema.SchemaStatus;
import com.atlassian.business.insights.core.rest.model.SchemaResponse;
import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.google.common.collect.ImmutableList;

import io.restassured.response.Response;

import it.util.RestResponse;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.assertj.core.api.AssertionsForClassTypes;
import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

@SuppressWarnings("checkstyle:HideUtilityClassconstructor") // This base should be used as a collection of tests of
// /schedule endpoints
public class ScheduleResourceBase extends IntegrationTestBase {
    /**
     * Message keys the server puts in errors[0].key of a bad-request body; getErrorKey reads that
     * field and the tests compare it to these constants.
     */
    private static final String
            BAD_REQUEST_INVALID_EXPORT_DAYS_OF_WEEK_KEY = "data-pipeline.api.rest.request.body.config.days.of.week.invalid";
    private static final String BAD_REQUEST_INVALID_EXPORT_TIME_KEY = "data-pipeline.api.rest.request.body.config.time.invalid";
    private static final String
            BAD_REQUEST_INVALID_REPEAT_INTERVAL_IN_WEEKS_KEY = "data-pipeline.api.rest.request.body.config.repeat.interval.in.weeks.invalid";
    private static final String
            BAD_REQUEST_INVALID_SCHEMA_VERSION_KEY = "data-pipeline.api.rest.request.body.config.schema.version.invalid";
    private static final String
            BAD_REQUEST_INVALID_FROM_DATE_KEY = "data-pipeline.api.rest.config.request.body.fromdate.invalid";
    private static final String
            BAD_REQUEST_FUTURE_FROM_DATE_KEY = "data-pipeline.api.rest.config.request.body.fromdate.not.be.future";

    /**
     * Last second of the day in HH:mm:ss form; the stored "time" must come back exactly as this
     * string.
     */
    private static final String LOCAL_TIME = "23:59:59";
    /**
     * Compared through MONDAYS.toString(), which gives "[mon]", against the string form of the
     * returned "days" list, so order and spelling must match.
     */
    private static final List<String> MONDAYS = ImmutableList.of("mon");
    /**
     * Kept as a string so it travels the same request path as the invalid values, such as
     * "some-random-non-integer".
     */
    private static final String VALID_REPEAT_INTERVAL = String.valueOf(5);

    /**
     * Computed once when the class loads, as ISO-8601 UTC one day ahead, so it stays in the future
     * for any test run shorter than a day.
     */
    private static final String TOMORROW = Instant.now().plus(1, ChronoUnit.DAYS).toString();

    @BeforeEach
    void setup() {
        // Clears the server-side schedule so that assertScheduleIsNotCreated, which expects an
        // empty config, holds at the start of every test.
        deleteExportScheduleSuccessfully();
    }

    @Test
    void exportsSuccessfully_whenScheduledIsRegisteredToRunAfterFifteenSeconds() {
        triggerScheduleAndWaitForSuccessfulExport(SIX_MONTHS_AGO);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void scheduleIsCreated_whenCorrectConfigurationWithAllParametersIsProvided(
            final int schemaVersion) {
        // Sends all five parameters, so nothing here falls back to a server-side default.
        addExportSchedule(MONDAYS, VALID_REPEAT_INTERVAL, LOCAL_TIME,
                SIX_MONTHS_AGO, String.valueOf(schemaVersion));

        final Response response = getExportScheduleConfig();

        final String actualDays = response.getBody().jsonPath().getString("days");
        final int actualRepeatIntervalInWeek = response.getBody().jsonPath().getInt("repeatIntervalInWeeks");
        final String actualTime = response.getBody().jsonPath().getString("time");
        final String actualFromDate = response.getBody().jsonPath().getString("fromDate");
        final String actualNextRunTime = response.getBody().jsonPath().getString("nextRunTime");
        final int actualSchemaVersion = response.getBody().jsonPath().getInt("schema.version");

        Assertions.assertEquals(MONDAYS.toString(), actualDays);
        Assertions.assertEquals(LOCAL_TIME, actualTime);
        Assertions.assertEquals(Integer.parseInt(VALID_REPEAT_INTERVAL), actualRepeatIntervalInWeek);
        Assertions.assertEquals(SIX_MONTHS_AGO, actualFromDate);
        // nextRunTime is parsed as an ISO date-time with offset and must lie after the current
        // moment.
        AssertionsForClassTypes.assertThat(DateConversionUtil.parseIsoOffsetDatetime(actualNextRunTime))
                .isAfter(Instant.now());
        Assertions.assertEquals(schemaVersion, actualSchemaVersion);

        // A second GET must return an identical body, which shows that reading the config does not
        // change it, including nextRunTime.
        Assertions.assertEquals(response.getBody().asString(), getExportScheduleConfig().getBody().asString());
    }

    @Test
    void scheduleIsNotCreatedAndReturnsBadRequest_whenIncorrectDaysProvided() {
        final List<String> incorrectDays = ImmutableList.of("cheeseday", "hamday");

        final Response response = addExportSchedule(incorrectDays, VALID_REPEAT_INTERVAL,
                LOCAL_TIME, SIX_MONTHS_AGO,
                DEFAULT_SCHEMA_VERSION_PARAM);

        Assertions.assertEquals(BAD_REQUEST_INVALID_EXPORT_DAYS_OF_WEEK_KEY, getErrorKey(response));

        assertScheduleIsNotCreated();
    }

    @ParameterizedTest(name = "repeatWeeks {0}")
    @ValueSource(ints = {0, -123, 200})
    void scheduleIsNotCreatedAndReturnsBadRequest_whenRepeatWeeksOutOfBounds(final int incorrectWeeks) {
        final Response response = addExportSchedule(MONDAYS, String.valueOf(incorrectWeeks),
                LOCAL_TIME, SIX_MONTHS_AGO,
                DEFAULT_SCHEMA_VERSION_PARAM);

        Assertions.assertEquals(BAD_REQUEST_INVALID_REPEAT_INTERVAL_IN_WEEKS_KEY, getErrorKey(response));

        assertScheduleIsNotCreated();
    }

    @Test
    void scheduleIsNotCreatedAndReturnsBadRequest_whenNonIntegerRepeatWeeksIsProvided() {
        final String incorrectWeeks = "some-random-non-integer";

        final Response response = addExportSchedule(MONDAYS, incorrectWeeks,
                LOCAL_TIME, SIX_MONTHS_AGO,
                DEFAULT_SCHEMA_VERSION_PARAM);

        // A non-numeric value is reported with the same key as an out-of-range number.
        Assertions.assertEquals(BAD_REQUEST_INVALID_REPEAT_INTERVAL_IN_WEEKS_KEY, getErrorKey(response));

        assertScheduleIsNotCreated();
    }

    @Test
    void scheduleIsNotCreatedAndReturnsBadRequest_whenIncorrectTimeIsProvided() {
        // Hour 25 and a three-digit seconds field each make this time invalid.
        final String incorrectTime = "25:33:990";

        final Response response = addExportSchedule(MONDAYS, VALID_REPEAT_INTERVAL,
                incorrectTime, SIX_MONTHS_AGO,
                DEFAULT_SCHEMA_VERSION_PARAM);

        Assertions.assertEquals(BAD_REQUEST_INVALID_EXPORT_TIME_KEY, getErrorKey(response));
    }

    @Test
    void scheduleIsNotCreatedAndReturnsBadRequest_whenIncorrectSchemaVersionIsProvided() {
        // "-1" parses as an integer, so this checks range validation rather than number parsing.
        final String incorrectSchemaVersion = "-1";

        final Response response = addExportSchedule(MONDAYS, VALID_REPEAT_INTERVAL,
                LOCAL_TIME, SIX_MONTHS_AGO,
                incorrectSchemaVersion);

        Assertions.assertEquals(BAD_REQUEST_INVALID_SCHEMA_VERSION_KEY, getErrorKey(response));
    }

    @Test
    void scheduleIsNotCreatedAndReturnsBadRequest_whenNonIntegerSchemaVersionIsProvided() {
        final String incorrectSchemaVersion = "non-integer-schema-version";

        final Response response = addExportSchedule(MONDAYS, VALID_REPEAT_INTERVAL,
                LOCAL_TIME, SIX_MONTHS_AGO,
                incorrectSchemaVersion);

        Assertions.assertEquals(BAD_REQUEST_INVALID_SCHEMA_VERSION_KEY, getErrorKey(response));
    }

    @Test
    void scheduleIsCreatedAndUsesDefaultSchemaVersion_whenNoSchemaVersionIsProvided() {
        final SchemaResponse[] schemaResponses = RestResponse.extractSuccessfulResponse(getSchemaVersions(),
                SchemaResponse[].class);
        final Optional<Integer> defaultSchemaVersion = Arrays.stream(schemaResponses)
                .filter(e -> e.getStatus() == SchemaStatus.ACTIVE)
                .map(SchemaResponse::getVersion)
                .findFirst();

        // The four-argument overload leaves the schema version out of the request, so the server
        // must choose it.
        addExportSchedule(MONDAYS, VALID_REPEAT_INTERVAL, LOCAL_TIME, SIX_MONTHS_AGO);

        final Response response = getExportScheduleConfig();

        final int actualSchemaVersion = response.getBody().jsonPath().getInt("schema.version");

        Assertions.assertEquals(defaultSchemaVersion.get(), actualSchemaVersion);
    }

    @Test
    void scheduleIsCreatedAndUsesRequestedSchemaVersion_whenCorrectSchemaVersionIsProvided() {
        final SchemaResponse[] schemaResponses = RestResponse.extractSuccessfulResponse(getSchemaVersions(),
                SchemaResponse[].class);
        // Any schema that is not REMOVED counts as an acceptable version for a schedule.
        final List<Integer> correctSchemaVersions = Arrays.stream(schemaResponses)
                .filter(e -> e.getStatus() != SchemaStatus.REMOVED)
                .map(SchemaResponse::getVersion)
                .collect(Collectors.toList());

        addExportSchedule(MONDAYS, VALID_REPEAT_INTERVAL, LOCAL_TIME, SIX_MONTHS_AGO,
                DEFAULT_SCHEMA_VERSION_PARAM);

        final Response response = getExportScheduleConfig();

        final int actualSchemaVersion = response.getBody().jsonPath().getInt("schema.version");

        MatcherAssert.assertThat(
                correctSchemaVersions, CoreMatchers.hasItem(actualSchemaVersion));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "   ", "abc"})
    void scheduleIsNotCreatedAndReturnsBadRequest_whenInvalidFromDateIsProvided(final String invalidFromDate) {
        final Response response = addExportSchedule(MONDAYS, VALID_REPEAT_INTERVAL,
                LOCAL_TIME, invalidFromDate);

        Assertions.assertEquals(BAD_REQUEST_INVALID_FROM_DATE_KEY, getErrorKey(response));
    }

    @Test
    void scheduleIsNotCreatedAndReturnsBadRequest_whenFutureFromDateIsProvided() {
        final Response response = addExportSchedule(MONDAYS, VALID_REPEAT_INTERVAL,
                LOCAL_TIME, TOMORROW);

        Assertions.assertEquals(BAD_REQUEST_FUTURE_FROM_DATE_KEY, getErrorKey(response));
    }

    private void assertScheduleIsNotCreated() {
        // getMap("") reads the root JSON object; zero entries means no schedule is stored.
        Assertions.assertEquals(0, getExportScheduleConfig().getBody().jsonPath().getMap("").size());
    }

    private String getErrorKey(final Response response) {
        // Reads only the first error's key; if the body has no "errors" array, or the array is
        // empty, this call throws instead of returning a key.
        return ((Map<String, String>) response.getBody().jsonPath().getList("errors").get(0)).get("key");
    }
}
