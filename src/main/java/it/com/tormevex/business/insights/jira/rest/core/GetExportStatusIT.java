/*
 * Tests the export status REST endpoint, first with no export run and then after an export is
 * triggered and waited on. It compares the immediate trigger response, which reports STARTED, with
 * a later GET, which reports COMPLETED for the same job. It also checks that plain users,
 * non-sysadmin admins and anonymous requests are refused. The job id is expected to be 1 and the
 * empty-status test expects every field to be null, so both rely on no earlier export being
 * visible to the endpoint.
 */
package it.com.tormevex.business.insights.jira.rest.core;

import com.atlassian.business.insights.api.schema.SchemaStatus;
import com.atlassian.business.insights.core.ao.dao.entity.ExportProgressStatus;
import com.atlassian.business.insights.core.rest.model.ProcessStatusConfigResponse;
import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.core.rest.model.SchemaResponse;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.HttpRequest;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.FileHelper;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.business.insights.utils.user.UserCreator;

import io.restassured.response.Response;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;
import it.util.RestResponse;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.number.OrderingComparison;
import org.junit.jupiter.api.Test;

public class GetExportStatusIT extends JiraIntegrationTestBase {

    @Test
    public void gettingAnEmptyExportStatusAsASysAdminUser_shouldReturnAnEmptyExportStatus() {
        // Uses the product's configured admin credentials, the only identity in this file expected
        // to get a successful status body.
        ProcessStatusResponse response = RestResponse.extractSuccessfulProcessStatusResponse(
                authedGetExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword()));

        MatcherAssert.assertThat(response.getJobId(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getStatus(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getStatistics(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getWarnings(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getErrors(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getConfig(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getNodeId(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getStartTime(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getCompletedTime(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getCancelledTime(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getRootExportPath(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(response.getSchema(), CoreMatchers.nullValue());
    }




    @Test
    public void gettingAnExportStatusAsASysAdminUser_shouldReturnTheExportStatus() {

        // The start and finish Instants bracket the trigger-and-wait call, so every time the
        // server reports must fall between them.
        Instant start = Instant.now();
        ProcessStatusResponse triggeredExportResponse = RestResponse.extractSuccessfulProcessStatusResponse(triggerAndWaitForExport());
        Instant finish = Instant.now();
        MatcherAssert.assertThat(triggeredExportResponse.getStartTime(), CommonAssertions.isoDateStringBetweenMatcher(start, finish));
        // The trigger response is taken while the job has only started, so it has no completed
        // time, statistics, errors or warnings yet.
        MatcherAssert.assertThat(triggeredExportResponse.getCompletedTime(), CoreMatchers.nullValue(String.class));
        MatcherAssert.assertThat(triggeredExportResponse.getStatus(), CoreMatchers.equalTo(ExportProgressStatus.STARTED));
        // Job id 1 holds only when this is the first export the instance has recorded.
        MatcherAssert.assertThat(triggeredExportResponse.getJobId(), CoreMatchers.equalTo(1));
        MatcherAssert.assertThat(triggeredExportResponse.getNodeId(), CoreMatchers.equalTo("defaultNode"));
        MatcherAssert.assertThat(triggeredExportResponse.getStatistics(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(triggeredExportResponse.getErrors(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(triggeredExportResponse.getWarnings(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(triggeredExportResponse.getConfig(), CoreMatchers.isA(ProcessStatusConfigResponse.class));
        MatcherAssert.assertThat(triggeredExportResponse.getConfig().isForcedExport(), CoreMatchers.is(false));
        MatcherAssert.assertThat(triggeredExportResponse.getRootExportPath(), CoreMatchers.equalTo(FileHelper.getExportPathForProduct(getProductUnderTest()).toAbsolutePath().toString()));
        // The default export-from date must lie between 181 days before start and 180 days before
        // finish. For example, a start on day 300 gives a window from day 119 to day 120 plus the
        // run time.
        MatcherAssert.assertThat(triggeredExportResponse.getConfig().getExportFrom(), CommonAssertions.isoDateStringBetweenMatcher(start.minus(181L, ChronoUnit.DAYS), finish.minus(180L, ChronoUnit.DAYS)));
        MatcherAssert.assertThat(triggeredExportResponse.getSchema(), CoreMatchers.isA(SchemaResponse.class));
        MatcherAssert.assertThat(triggeredExportResponse.getSchema().getVersion(), CoreMatchers.is(CURRENT.getDefaultSchemaVersion()));
        MatcherAssert.assertThat(triggeredExportResponse.getSchema().getStatus(), CoreMatchers.is(SchemaStatus.ACTIVE));

        // This second GET comes after the wait returned, so the same job must now show COMPLETED
        // with a completion time inside the start-to-finish window.
        ProcessStatusResponse latestExportStatusResponse = RestResponse.extractSuccessfulProcessStatusResponse(
                 authedGetExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword()));
        MatcherAssert.assertThat(latestExportStatusResponse.getStartTime(), CommonAssertions.isoDateStringBetweenMatcher(start, finish));
        MatcherAssert.assertThat(latestExportStatusResponse.getCompletedTime(), CommonAssertions.isoDateStringBetweenMatcher(start, finish));
        MatcherAssert.assertThat(latestExportStatusResponse.getStatus(), CoreMatchers.equalTo(ExportProgressStatus.COMPLETED));
        MatcherAssert.assertThat(latestExportStatusResponse.getJobId(), CoreMatchers.equalTo(1));
        MatcherAssert.assertThat(latestExportStatusResponse.getNodeId(), CoreMatchers.equalTo("defaultNode"));
        MatcherAssert.assertThat(latestExportStatusResponse.getErrors(), CoreMatchers.nullValue());
        MatcherAssert.assertThat(latestExportStatusResponse.getWarnings(), CoreMatchers.nullValue());
        // Statistics are only checked as non-negative, because their exact values depend on
        // whatever data the instance holds.
        MatcherAssert.assertThat(latestExportStatusResponse.getStatistics().getExportedEntities(), OrderingComparison.greaterThanOrEqualTo(0));
        MatcherAssert.assertThat(latestExportStatusResponse.getStatistics().getWrittenRows(), OrderingComparison.greaterThanOrEqualTo(0));
        MatcherAssert.assertThat(latestExportStatusResponse.getConfig(), CoreMatchers.isA(ProcessStatusConfigResponse.class));
        MatcherAssert.assertThat(latestExportStatusResponse.getConfig().isForcedExport(), CoreMatchers.is(false));
        MatcherAssert.assertThat(latestExportStatusResponse.getRootExportPath(), CoreMatchers.equalTo(FileHelper.getExportPathForProduct(getProductUnderTest()).toAbsolutePath().toString()));
        MatcherAssert.assertThat(latestExportStatusResponse.getConfig().getExportFrom(),
                CommonAssertions.isoDateStringBetweenMatcher(start.minus(181L, ChronoUnit.DAYS), finish.minus(
                        180L, ChronoUnit.DAYS)));
        MatcherAssert.assertThat(latestExportStatusResponse.getSchema(), CoreMatchers.isA(SchemaResponse.class));
        MatcherAssert.assertThat(latestExportStatusResponse.getSchema().getVersion(), CoreMatchers.is(CURRENT.getDefaultSchemaVersion()));
        MatcherAssert.assertThat(latestExportStatusResponse.getSchema().getStatus(), CoreMatchers.is(SchemaStatus.ACTIVE));
    }

    /**
     * A newly created plain user must be refused with the insufficient-permissions response.
     */
    @Test
    public void gettingAnExportStatusAsANonSysAdminUser_shouldReturnInsufficientPermResponse() {
        //given
        User user = UserCreator.createRandomUser(Product.JIRA);

        //when
        Response response = authedGetExportCall(user.getUsername(), user.getPassword());

        //then
        assertInsufficientPermissionsResponse(response);
    }

    /**
     * Sends the request without credentials and expects the unauthorized response instead of a
     * permission error.
     */
    @Test
    public void gettingAnExportWithNoAuth_shouldReturnUnauthorizedResponse() {
        //when
        Response response = HttpRequest.unAuthedRequest().when().get(EXPORT_API_URL);

        //then
        assertNoAuthResponse(response);
    }

    /**
     * A user of ADMIN type is still refused, so the endpoint requires more than that admin type.
     */
    @Test
    public void gettingAnExportStatusAsANonSysAdminAdmin_shouldReturnInsufficientPermResponse() {
        //given
        User user = UserCreator.createRandomUser(Product.JIRA, User.Type.ADMIN);

        //when
        Response response = authedGetExportCall(user.getUsername(), user.getPassword());

        //then
        assertInsufficientPermissionsResponse(response);
    }
}
