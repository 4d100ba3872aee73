/*
 * Integration tests for license gating. With the default license, triggering, reading and
 * cancelling an export succeed, and the data-pipeline page shows its menu link. After
 * restoreAndInstallLicense(false, false), each of those calls must fail with a license error and
 * the menu link must be gone. Every test that swaps the license calls
 * installServerLicenseSuccessfully first, before any request.
 */
package it.com.tormevex.business.insights.jira.rest.core;

import com.atlassian.business.insights.core.rest.model.CancellationStatusResponse;
import com.atlassian.business.insights.utils.Product;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;
import it.util.RestResponse;

import javax.ws.rs.core.Response;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

public class DcLicenseCheckIT extends JiraIntegrationTestBase {
    @Test
    public void triggeringAnExportWithDcLicense_shouldReturnOkayResponse() {
        // 202 means the license check passed and the export was queued.
        authedTriggerExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword())
                .then()
                .assertThat()
                .statusCode(Response.Status.ACCEPTED.getStatusCode());
    }

    @Test
    public void navigateToDatapipelineUiWithDcLicense_shouldDisplayDataPipelineMenu() {
        final io.restassured.response.Response response = getDataPipelineHtml();
        Assertions.assertThat(response).isNotNull();
        // Both the servlet path and the web item id must be in the page for the menu to count as
        // shown.
        Assertions.assertThat(response.asString()).contains("/jira/plugins/servlet/data-pipeline", "id=\"bi-web-item-link\"");
    }

    @Test
    public void navigateToDatapipelineUiWithServerLicense_shouldNotDisplayDataPipelineMenu() {
        // Must run before the request so the page is rendered under the swapped license.
        installServerLicenseSuccessfully();

        final io.restassured.response.Response response = getDataPipelineHtml();
        Assertions.assertThat(response).isNotNull();
        // doesNotContain with two values fails if either one appears.
        Assertions.assertThat(response.asString()).doesNotContain("/jira/plugins/servlet/data-pipeline", "id=\"bi-web-item-link\"");
    }

    @Test
    public void triggeringAnExportWithServerLicense_shouldReturnLicenseExceptionResponse() {
        installServerLicenseSuccessfully();

        final io.restassured.response.Response response = authedTriggerExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword());
        assertLicenseExceptionResponse(response);
    }

    @Test
    public void gettingAnExportStatusWithDcLicense_shouldBeSuccessful() {
        final io.restassured.response.Response response = authedGetExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword());
        // Fails the test unless the status call returns a successful process status.
        RestResponse.extractSuccessfulProcessStatusResponse(response);
    }

    @Test
    public void gettingAnExportStatusWithServerLicense_shouldReturnLicenseExceptionResponse() {
        installServerLicenseSuccessfully();

        final io.restassured.response.Response response = authedGetExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword());
        assertLicenseExceptionResponse(response);
    }

    @Test
    public void cancelingAnExportWithDcLicense_shouldWork() {
        // With no job running, a 409 warning proves the request got past the license check to the
        // cancel logic.
        final CancellationStatusResponse response = authedCancelExportCall(
                Product.JIRA.getAdminUser(),
                Product.JIRA.getAdminPassword(),
                Response.Status.CONFLICT);

        Assertions.assertThat(response.getStatus()).isEqualTo(CancellationStatusResponse.Status.WARNING);
        Assertions.assertThat(response.getMessage()).isNotBlank();
    }

    @Test
    public void cancelingAnExportWithServerLicense_shouldReturnLicenseExceptionResponse() {
        installServerLicenseSuccessfully();

        // The overload without an expected status returns the raw response, so the license error
        // can be checked.
        final io.restassured.response.Response response = authedCancelExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword());
        assertLicenseExceptionResponse(response);
    }

    private void installServerLicenseSuccessfully() {
        restoreAndInstallLicense(false, false);
    }

    /**
     * Fetches the page with preemptive basic auth as admin and the no-check XSRF header, and
     * asserts 200. The page must load even under the swapped license, so only its content shows
     * whether the menu is gated.
     */
    private io.restassured.response.Response getDataPipelineHtml() {
        return RestAssured.given()
                .accept("text/html; charset=utf-8;")
                .header("Accept-Charset", "utf-8")
                .header("X-Atlassian-Token", "no-check")
                .contentType(ContentType.HTML)
                .auth()
                .preemptive()
                .basic(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword())
                .when()
                .get(BASE_URL + "/plugins/servlet/data-pipeline")
                .then()
                .statusCode(Response.Status.OK.getStatusCode())
                .extract()
                .response();
    }
}
