/*
 * Integration tests for the paged export-history endpoint. setUp sets a zero export delay so each
 * triggerAndWaitForDefaultExport call finishes quickly and history fills fast. The tests check the
 * page metadata (offset, limit, size, last-page flag and next page request) and that jobs are
 * listed newest first. They also check that calls without credentials or with non-admin
 * credentials are rejected. Default paging is checked when no parameters are given. Non-numeric,
 * partly numeric, empty and negative offset or limit values must each produce a 400 response
 * listing one diagnostic per bad parameter.
 */
package it.com.tormevex.business.insights.refapp;

import static io.restassured.RestAssured.given;
import static it.util.RestResponse.getMissingQueryParameterValueError;
import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.OK;
import static javax.ws.rs.core.Response.Status.UNAUTHORIZED;
import static org.assertj.core.api.Assertions.assertThat;

import com.atlassian.business.insights.core.rest.model.ErrorStatusResponse;
import com.atlassian.business.insights.core.rest.model.Page;
import com.atlassian.business.insights.core.rest.model.PageRequest;
import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.core.rest.validation.DiagnosticDescription;
import com.atlassian.business.insights.utils.Product;

import io.restassured.common.mapper.TypeRef;
import io.restassured.http.ContentType;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * RefApp integration tests for getting export history.
 */
public class ExportHistoryIT extends RefAppIntegrationTestBase {

    @BeforeEach
    public void setUp() {
        // A zero delay keeps the many exports triggered by these tests from making them slow.
        configureDelayInExport(0);
    }

    @Test
    void testJobHistoryPage_whenMoreThanOnePage() {
        // Eleven finished exports guarantee at least eleven history entries, one more than the
        // page limit of 10, so the first page cannot be the last.
        for (int i = 0; i < 11; i++) {
            triggerAndWaitForDefaultExport();
        }

        // Requests offset 0 and limit 10, the first page of history.
        final Page<ProcessStatusResponse> jobHistoryPage = getJobHistory(0, 10);
        assertThat(jobHistoryPage.getSize()).isEqualTo(10);
        assertThat(jobHistoryPage.getOffset()).isEqualTo(0);
        assertThat(jobHistoryPage.getLimit()).isEqualTo(10);
        assertThat(jobHistoryPage.isLastPage()).isFalse();
        // The next request starts where this page ends: offset 0 plus limit 10 gives offset 10,
        // with the same limit of 10.
        assertThat(jobHistoryPage.getNextPageRequest()).isEqualTo(new PageRequest(10, 10));

        final List<ProcessStatusResponse> statusResponses = jobHistoryPage.getValues();
        assertThat(statusResponses).hasSize(10);
        // A larger job id on the first entry shows the history is ordered newest first.
        assertThat(statusResponses.get(0).getJobId())
                .isGreaterThan(statusResponses.get(1).getJobId());
    }

    @Test
    void testJobHistoryPage_whenOnlyOnePage() {
        // Two exports are the minimum for the ordering check below, which reads the first two
        // values.
        for (int i = 0; i < 2; i++) {
            triggerAndWaitForDefaultExport();
        }

        // A limit of 1000 is expected to exceed the whole history, so everything fits on one page.
        final Page<ProcessStatusResponse> jobHistoryPage = getJobHistory(0, 1000);

        assertThat(jobHistoryPage.getOffset()).isEqualTo(0);
        assertThat(jobHistoryPage.getLimit()).isEqualTo(1000);
        assertThat(jobHistoryPage.isLastPage()).isTrue();
        // On the last page there is no further page to request, so the next page request is null.
        assertThat(jobHistoryPage.getNextPageRequest()).isEqualTo(null);

        final List<ProcessStatusResponse> statusResponses = jobHistoryPage.getValues();
        // The total is not fixed because history may hold jobs from other tests, so only the
        // consistency of size and values is checked.
        assertThat(statusResponses).hasSize(jobHistoryPage.getSize());
        assertThat(statusResponses.get(0).getJobId())
                .isGreaterThan(statusResponses.get(1).getJobId());
    }

    @Test
    void testJobHistoryPage_whenNoAuth() {
        // No credentials are sent, so the endpoint must answer 401.
        given()
                .log().ifValidationFails()
                .accept(ContentType.JSON)
                .contentType(ContentType.JSON)
                .queryParam("offset", 0)
                .queryParam("limit", 10)
                .when()
                .get(Product.REFAPP.getBaseUrl() + "/rest/datapipeline/1.0/history")
                .then()
                .assertThat()
                .statusCode(UNAUTHORIZED.getStatusCode());
    }

    @Test
    void testJobHistoryPage_whenNonAdminAuth() {
        // A plain user with valid credentials is also refused with 401, not 403, because the
        // history is admin-only.
        given()
                .log().ifValidationFails()
                .accept(ContentType.JSON)
                .auth().preemptive()
                .basic("user", "user")
                .contentType(ContentType.JSON)
                .queryParam("offset", 0)
                .queryParam("limit", 10)
                .when()
                .get(Product.REFAPP.getBaseUrl() + "/rest/datapipeline/1.0/history")
                .then()
                .assertThat()
                .statusCode(UNAUTHORIZED.getStatusCode());
    }

    @Test
    void testJobHistoryPage_whenNoOffsetOrLimitProvided() {
        // With neither offset nor limit supplied, the server falls back to offset 0 and limit 10.
        final Page<ProcessStatusResponse> defaultJobHistoryPage =
                given()
                        .log().ifValidationFails()
                        .accept(ContentType.JSON)
                        .auth().preemptive()
                        .basic(Product.REFAPP.getAdminUser(), Product.REFAPP.getAdminPassword())
                        .contentType(ContentType.JSON)
                        .when()
                        .get(Product.REFAPP.getBaseUrl() + "/rest/datapipeline/1.0/history")
                        .then()
                        .assertThat()
                        .statusCode(OK.getStatusCode())
                        .extract()
                        .as(new TypeRef<Page<ProcessStatusResponse>>() {
                        });

        // These are the defaults the server applies, as the assertions require.
        assertThat(defaultJobHistoryPage.getOffset()).isEqualTo(0);
        assertThat(defaultJobHistoryPage.getLimit()).isEqualTo(10);
    }

    @Test
    void testJobHistoryPage_whenInvalidOffsetOrLimitProvided() {
        // Both parameters are invalid in one request, so the response must report both problems
        // together, giving exactly two errors.
        final ErrorStatusResponse errorStatusResponse =
                given()
                        .log().ifValidationFails()
                        .accept(ContentType.JSON)
                        .auth().preemptive()
                        .basic(Product.REFAPP.getAdminUser(), Product.REFAPP.getAdminPassword())
                        .contentType(ContentType.JSON)
                        .queryParam("limit", "non-numeric data")
                        .queryParam("offset", "non-numeric data")
                        .when()
                        .get(Product.REFAPP.getBaseUrl() + "/rest/datapipeline/1.0/history")
                        .then()
                        .assertThat()
                        .statusCode(BAD_REQUEST.getStatusCode())
                        .extract()
                        .as(new TypeRef<ErrorStatusResponse>() {
                        });

        assertThat(errorStatusResponse.getStatusCode()).isEqualTo(400);
        assertThat(errorStatusResponse.getErrors()).hasSize(2);
        // Each parameter has its own message key, so the limit and offset errors are checked
        // separately.
        assertThat(errorStatusResponse.getErrors()).contains(new DiagnosticDescription(
                "data-pipeline.api.rest.queryparam.page.limit.should.be.numeric",
                "Page limit needs to be numeric"));
        assertThat(errorStatusResponse.getErrors()).contains(new DiagnosticDescription(
                "data-pipeline.api.rest.queryparam.page.offset.should.be.numeric",
                "Page offset needs to be numeric"));
    }

    @Test
    void testJobHistoryPage_whenOffsetOrLimitArePassedEmptyValue() {
        // Empty values are reported as missing values rather than as non-numeric, which
        // getMissingQueryParameterValueError builds for each parameter name.
        final ErrorStatusResponse errorStatusResponse =
                given()
                        .log().ifValidationFails()
                        .accept(ContentType.JSON)
                        .auth().preemptive()
                        .basic(Product.REFAPP.getAdminUser(), Product.REFAPP.getAdminPassword())
                        .contentType(ContentType.JSON)
                        .queryParam("limit", "")
                        .queryParam("offset", "")
                        .when()
                        .get(Product.REFAPP.getBaseUrl() + "/rest/datapipeline/1.0/history")
                        .then()
                        .assertThat()
                        .statusCode(BAD_REQUEST.getStatusCode())
                        .extract()
                        .as(new TypeRef<ErrorStatusResponse>() {
                        });

        assertThat(errorStatusResponse.getStatusCode()).isEqualTo(400);
        assertThat(errorStatusResponse.getErrors()).hasSize(2);
        assertThat(errorStatusResponse.getErrors()).contains(getMissingQueryParameterValueError("limit"));
        assertThat(errorStatusResponse.getErrors()).contains(getMissingQueryParameterValueError("offset"));
    }

    @Test
    void testJobHistoryPage_whenStringOffsetOrLimitProvided() {
        // Values that begin with digits, such as 1a and 2b, are still rejected, so the whole value
        // must be numeric, not just a prefix.
        final ErrorStatusResponse errorStatusResponse =
                given()
                        .log().ifValidationFails()
                        .accept(ContentType.JSON)
                        .auth().preemptive()
                        .basic(Product.REFAPP.getAdminUser(), Product.REFAPP.getAdminPassword())
                        .contentType(ContentType.JSON)
                        .queryParam("limit", "1a")
                        .queryParam("offset", "2b")
                        .when()
                        .get(Product.REFAPP.getBaseUrl() + "/rest/datapipeline/1.0/history")
                        .then()
                        .assertThat()
                        .statusCode(BAD_REQUEST.getStatusCode())
                        .extract()
                        .as(new TypeRef<ErrorStatusResponse>() {
                        });

        assertThat(errorStatusResponse.getStatusCode()).isEqualTo(400);
        assertThat(errorStatusResponse.getErrors()).hasSize(2);
        assertThat(errorStatusResponse.getErrors()).contains(new DiagnosticDescription(
                "data-pipeline.api.rest.queryparam.page.limit.should.be.numeric",
                "Page limit needs to be numeric"));
        assertThat(errorStatusResponse.getErrors()).contains(new DiagnosticDescription(
                "data-pipeline.api.rest.queryparam.page.offset.should.be.numeric",
                "Page offset needs to be numeric"));
    }

    @Test
    void testJobHistoryPage_whenNegativeOffsetOrLimitProvided() {
        // Negative numbers pass the numeric check but fail the positive check, so the positive
        // message keys are expected instead.
        final ErrorStatusResponse errorStatusResponse =
                given()
                        .log().ifValidationFails()
                        .accept(ContentType.JSON)
                        .auth().preemptive()
                        .basic(Product.REFAPP.getAdminUser(), Product.REFAPP.getAdminPassword())
                        .contentType(ContentType.JSON)
                        .queryParam("limit", -10)
                        .queryParam("offset", -100)
                        .when()
                        .get(Product.REFAPP.getBaseUrl() + "/rest/datapipeline/1.0/history")
                        .then()
                        .assertThat()
                        .statusCode(BAD_REQUEST.getStatusCode())
                        .extract()
                        .as(new TypeRef<ErrorStatusResponse>() {
                        });

        assertThat(errorStatusResponse.getStatusCode()).isEqualTo(400);
        assertThat(errorStatusResponse.getErrors()).hasSize(2);
        assertThat(errorStatusResponse.getErrors()).contains(new DiagnosticDescription(
                "data-pipeline.api.rest.queryparam.page.limit.should.be.positive",
                "Page limit needs to be positive"));
        assertThat(errorStatusResponse.getErrors()).contains(new DiagnosticDescription(
                "data-pipeline.api.rest.queryparam.page.offset.should.be.positive",
                "Page offset needs to be positive"));
    }
}
