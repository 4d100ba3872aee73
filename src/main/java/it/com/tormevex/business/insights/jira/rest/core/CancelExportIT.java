/*
 * Integration tests for cancelling an export with DELETE on the export endpoint. The overload that
 * takes an expected status returns a parsed CancellationStatusResponse. The overload without it
 * returns the raw response for permission checks. With no job running, a system-admin cancel must
 * give 409 with a WARNING status and a message. Callers with no credentials, a plain user or a
 * non-system admin are refused, and an empty jobId is reported as a missing query parameter.
 */
package it.com.tormevex.business.insights.jira.rest.core;

import com.atlassian.business.insights.core.rest.model.CancellationStatusResponse;
import com.atlassian.business.insights.utils.HttpRequest;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.business.insights.utils.user.UserCreator;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import javax.ws.rs.core.Response;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

public class CancelExportIT extends JiraIntegrationTestBase {

    @Test
    public void cancelingAnExportStatusWhenThereIsNoCurrentJobAsASysAdminUser_shouldReturnFailureResponse() {
        // Cancelling twice shows that a cancel with no job changes nothing, so the second call
        // gets the same 409 warning.
        for (int i = 0; i < 2; i++) {
            final CancellationStatusResponse response = authedCancelExportCall(
                    Product.JIRA.getAdminUser(),
                    Product.JIRA.getAdminPassword(),
                    Response.Status.CONFLICT);

            Assertions.assertThat(response.getStatus()).isEqualTo(CancellationStatusResponse.Status.WARNING);
            Assertions.assertThat(response.getMessage()).isNotBlank();
        }
    }

    @Test
    public void cancelingAnExportStatusAfterTriggeringAnExportAsASysAdminUser_shouldReturnTheExportStatus() {
        // The export must be accepted with 202 before the test waits for it.
        authedTriggerExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword())
                .then()
                .assertThat()
                .statusCode(Response.Status.ACCEPTED.getStatusCode());

        // Waiting until the job ends means the cancel below finds no running job and takes the
        // same warning path as an idle system.
        waitForExportCompletion();

        final CancellationStatusResponse response = authedCancelExportCall(
                Product.JIRA.getAdminUser(),
                Product.JIRA.getAdminPassword(),
                Response.Status.CONFLICT);

        Assertions.assertThat(response.getStatus()).isEqualTo(CancellationStatusResponse.Status.WARNING);
        Assertions.assertThat(response.getMessage()).isNotBlank();
    }

    @Test
    public void cancelingAnExportWithNoAuth_shouldReturnUnauthorizedResponse() {
        // The DELETE is sent with no credentials at all, not with bad ones.
        final io.restassured.response.Response response = HttpRequest.unAuthedRequest().when().delete(EXPORT_API_URL);
        assertNoAuthResponse(response);
    }

    @Test
    public void cancelingAnExportAsANonSysAdminUser_shouldReturnInsufficientPermResponse() {
        final User user = UserCreator.createRandomUser(Product.JIRA);
        final io.restassured.response.Response response = authedCancelExportCall(user.getUsername(), user.getPassword());
        assertInsufficientPermissionsResponse(response);
    }

    @Test
    public void cancelingAnExportStatusAsANonSysAdminAdmin_shouldReturnInsufficientPermResponse() {
        final User user = UserCreator.createRandomUser(Product.JIRA, User.Type.ADMIN);
        final io.restassured.response.Response response = authedCancelExportCall(user.getUsername(), user.getPassword());
        assertInsufficientPermissionsResponse(response);
    }

    @Test
    void cancelingAnExportWithMissingJobIdParam_shouldReturnException() {
        // An empty string leaves the jobId parameter without a value, which the endpoint must
        // report as missing.
        final io.restassured.response.Response missingJobIdValue = authedCancelExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword(), "");
        assertMissingQueryParameter(missingJobIdValue, "jobId");
    }

}
