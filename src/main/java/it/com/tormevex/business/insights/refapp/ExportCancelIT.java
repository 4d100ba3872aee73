/*
 * Integration tests that start a slowed-down export on the RefApp and stop it through the export
 * REST endpoint, either by job id or by letting the server pick the latest active job, and also by
 * disabling the core plugin. Before every test, setUp sets a ten-second export delay and enables
 * the plugin. Most tests then trigger an export, sleep two seconds so the job is running, issue
 * the cancellation, check the returned job id and status, and wait until the job reports
 * cancelled. The failure cases expect CONFLICT with a WARNING status for a finished or unknown
 * job, and BAD_REQUEST for a non-numeric id.
 */
package it.com.tormevex.business.insights.refapp;

import static com.atlassian.business.insights.utils.HttpRequest.basicAuthedRequest;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;
import static javax.ws.rs.core.Response.Status.OK;
import static org.assertj.core.api.Assertions.assertThat;

import com.atlassian.business.insights.core.rest.model.CancellationStatusResponse;
import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.utils.Product;
import com.google.common.collect.ImmutableMap;

import io.restassured.common.mapper.TypeRef;

import it.util.RestResponse;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RefApp integration tests for cancelling an export.
 */
public class ExportCancelIT extends RefAppIntegrationTestBase {

    @BeforeEach
    void setUp() {
        // A ten-second delay keeps each triggered export running long enough for the cancel call
        // to reach an active job.
        configureDelayInExport(10);
        // The core plugin is enabled before every test because testDisablePluginCancelsExport
        // toggles it.
        enablePlugin("com.atlassian.business.insights.core-plugin-key");
    }

    @Test
    void testCancelExport() throws InterruptedException {
        final ProcessStatusResponse processStatusResponse = RestResponse.extractSuccessfulProcessStatusResponse(triggerExport());
        final int jobId = processStatusResponse.getJobId();
        // The pause gives the triggered job time to start, so the cancellation targets a running
        // job rather than one that is still being queued.
        TimeUnit.SECONDS.sleep(2L);

        // No jobId is passed here, so the server chooses the job to cancel, and the assertions
        // below require it to be the one just triggered.
        final CancellationStatusResponse cancellationStatusResponse = authedCancelExportCall(Product.REFAPP.getAdminUser(),
                Product.REFAPP.getAdminPassword())
                .then()
                .extract()
                .as(new TypeRef<CancellationStatusResponse>() {
                });

        assertThat(cancellationStatusResponse.getJobId()).isEqualTo(jobId);
        assertThat(cancellationStatusResponse.getStatus()).isEqualTo(CancellationStatusResponse.Status.OK);
        // An OK response only acknowledges the request; this waits until the job itself reaches
        // the cancelled state.
        waitForExportToBeCancelled(jobId);
    }

    @Test
    void testCancelExportById() throws InterruptedException {
        final ProcessStatusResponse processStatusResponse = RestResponse.extractSuccessfulProcessStatusResponse(triggerExport());
        final int jobId = processStatusResponse.getJobId();
        TimeUnit.SECONDS.sleep(2L);

        // The helper sends the job id explicitly, asserts the expected HTTP status OK and returns
        // the parsed body.
        final CancellationStatusResponse cancellationStatusResponse = authedCancelExportCall(Product.REFAPP.getAdminUser(),
                Product.REFAPP.getAdminPassword(), jobId, OK);

        assertThat(cancellationStatusResponse.getJobId()).isEqualTo(jobId);
        assertThat(cancellationStatusResponse.getStatus()).isEqualTo(CancellationStatusResponse.Status.OK);
        waitForExportToBeCancelled(jobId);
    }

    @Test
    void testCancelExportByIdFails_whenExportAlreadyCompleted() throws InterruptedException {
        // With zero delay the first export finishes quickly, so waitForExportCompletion returns
        // soon and the job is already done when it is cancelled.
        configureDelayInExport(0);
        final ProcessStatusResponse processStatusResponse = RestResponse.extractSuccessfulProcessStatusResponse(triggerExport());
        waitForExportCompletion();

        // The ten-second delay is restored so the second job is still active when the id-less
        // cancel call runs.
        configureDelayInExport(10);
        final ProcessStatusResponse secondJobState = RestResponse.extractSuccessfulProcessStatusResponse(triggerExport());
        TimeUnit.SECONDS.sleep(2L);

        final int firstTriggeredJobId = processStatusResponse.getJobId();
        // Cancelling a completed job yields CONFLICT with a WARNING status rather than an error.
        final CancellationStatusResponse firstCancellationResponse = authedCancelExportCall(Product.REFAPP.getAdminUser(),
                Product.REFAPP.getAdminPassword(), firstTriggeredJobId, CONFLICT);

        assertThat(firstCancellationResponse.getJobId()).isEqualTo(processStatusResponse.getJobId());
        assertThat(firstCancellationResponse.getStatus()).isEqualTo(CancellationStatusResponse.Status.WARNING);
        assertThat(firstCancellationResponse.getMessage()).isEqualTo("This job has already been completed.");

        //api looks for latest active job if no jobId is provided as parameter. and previous job in this case has already finished
        final CancellationStatusResponse secondCancellationResponse = authedCancelExportCall(Product.REFAPP.getAdminUser(),
                Product.REFAPP.getAdminPassword())
                .then()
                .extract()
                .as(new TypeRef<CancellationStatusResponse>() {
                });

        // The id-less call must skip the completed first job and name the second job's id.
        assertThat(secondCancellationResponse.getJobId()).isEqualTo(secondJobState.getJobId());
        assertThat(secondCancellationResponse.getStatus()).isEqualTo(CancellationStatusResponse.Status.OK);
        waitForExportToBeCancelled(secondJobState.getJobId());
    }

    @Test
    void testCancelExportByIdFails_whenExportDoesntExist() {
        // The test relies on no job with this id existing; the server still echoes the id back in
        // its warning.
        final int unknownJobId = 1000000;

        final CancellationStatusResponse cancellationStatusResponse = authedCancelExportCall(Product.REFAPP.getAdminUser(),
                Product.REFAPP.getAdminPassword(), unknownJobId, CONFLICT);

        assertThat(cancellationStatusResponse.getJobId()).isEqualTo(unknownJobId);
        assertThat(cancellationStatusResponse.getStatus()).isEqualTo(CancellationStatusResponse.Status.WARNING);
        assertThat(cancellationStatusResponse.getMessage()).isEqualTo("This job doesn't exist.");
    }

    @Test
    void testCancelExportByIdFails_whenNonNumericJobId() {
        // The jobId cannot be parsed as a number, so the request is rejected with 400 and no
        // cancellation body is read.
        basicAuthedRequest(Product.REFAPP.getAdminUser(), Product.REFAPP.getAdminPassword())
                .delete(EXPORT_API_URL + "?jobId={jobId}", ImmutableMap.of("jobId", "abc"))
                .then()
                .assertThat()
                .statusCode(BAD_REQUEST.getStatusCode());
    }

    @Test
    void testDisablePluginCancelsExport() throws InterruptedException {
        final ProcessStatusResponse processStatusResponse = RestResponse.extractSuccessfulProcessStatusResponse(triggerExport());
        final int jobId = processStatusResponse.getJobId();
        TimeUnit.SECONDS.sleep(2L);

        // Disabling the plugin must stop the running job; enabling it again makes the REST
        // endpoints available so the cancelled status can be polled.
        disablePlugin("com.atlassian.business.insights.core-plugin-key");
        enablePlugin("com.atlassian.business.insights.core-plugin-key");
        waitForExportToBeCancelled(jobId);
    }
}
