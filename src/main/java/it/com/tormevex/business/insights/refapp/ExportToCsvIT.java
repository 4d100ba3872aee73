/*
 * Integration tests for triggering exports: with no schema version, with each supported version,
 * and with invalid versions. setUp sets a one-second export delay and enables the core plugin, so
 * a status read right after the trigger still shows STARTED. The valid cases then poll until the
 * export completes within twenty seconds. The invalid versions come from
 * getInvalidDatasetVersions, which derives out-of-range values from the expected datasets, and
 * must be rejected with 400.
 */
package it.com.tormevex.business.insights.refapp;

import static it.util.RestResponse.extractSuccessfulProcessStatusResponse;
import static java.util.concurrent.TimeUnit.SECONDS;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static org.hamcrest.MatcherAssert.assertThat;

import com.atlassian.business.insights.core.ao.dao.entity.ExportProgressStatus;
import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.utils.async.AsyncTestUtils;

import io.restassured.response.Response;

import java.util.stream.Stream;

import org.hamcrest.CoreMatchers;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The Integration test is run against the RefApp project.
 */
public class ExportToCsvIT extends RefAppIntegrationTestBase {

    @BeforeEach
    public void setUp() {
        // One second is enough for the status read right after the trigger to see STARTED, while
        // the export still finishes well inside the twenty-second wait.
        final int delaySeconds = 1;
        configureDelayInExport(delaySeconds);
        enablePlugin("com.atlassian.business.insights.core-plugin-key");
    }

    @Test
    public void triggeringAnExportWithNoSchema_shouldReturnSuccess() {
        triggerExport();
        ProcessStatusResponse response = extractSuccessfulProcessStatusResponse(getExportStatus());
        assertThat("Assertion error with Status", response.getStatus(), CoreMatchers.is(ExportProgressStatus.STARTED));

        final int completeExportNumOfSeconds = 20;
        // waitFor polls exportCompletion at the default retry interval for up to 20 seconds, which
        // is 20000 ms.
        AsyncTestUtils.waitFor(exportCompletion(), SECONDS.toMillis(completeExportNumOfSeconds), DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS);
    }


    @ParameterizedTest
    @MethodSource("getExpectedDatasetVersions")
    public void triggeringAnExportWithValidSchema_shouldReturnSuccess(int schemaVersion) {
        // The schema version is passed as a string, so numeric and non-numeric invalid values
        // share the same trigger call.
        triggerExport("2020-10-12T22:01:59Z", "false", String.valueOf(schemaVersion));
        ProcessStatusResponse response = extractSuccessfulProcessStatusResponse(getExportStatus());
        assertThat("Assertion error with Status", response.getStatus(), CoreMatchers.is(ExportProgressStatus.STARTED));

        final int completeExportNumOfSeconds = 20;
        AsyncTestUtils.waitFor(exportCompletion(), SECONDS.toMillis(completeExportNumOfSeconds), DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS);
    }


    @ParameterizedTest
    @MethodSource("getInvalidDatasetVersions")
    public void triggeringAnExportWithInValidSchema_shouldReturnError(String schemaVersion) {
        Response response = triggerExport("2020-10-12T22:01:59Z", "false", schemaVersion);
        // An unsupported version is rejected when the export is triggered, so only the HTTP status
        // is checked.
        assertThat("Assertion error with Status", response.getStatusCode(), CoreMatchers.is(BAD_REQUEST.getStatusCode()));
    }

    /**
     * With expected versions 2 and 1 this yields "0" and "3", one below the minimum and one above
     * the maximum, plus the non-numeric "abc". The version stream is built twice because a stream
     * can be consumed only once.
     */
    static Stream<String> getInvalidDatasetVersions() {
        return Stream.of(String.valueOf(getExpectedDatasetVersions().min(Integer::compare).get() - 1),
                String.valueOf(getExpectedDatasetVersions().max(Integer::compare).get() + 1),
                "abc"
        );
    }

    static Stream<Integer> getExpectedDatasetVersions() {
        // Versions follow the list order of getExpectedDatasets, here 2 then 1.
        return getExpectedDatasets().stream().map((d) -> d.getVersion());
    }

}
