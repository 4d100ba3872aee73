/*
 * Provides expected REST error descriptions and helpers that unwrap rest-assured responses. Each
 * extract method first asserts that the HTTP status belongs to an allowed set, then deserializes
 * the body into a model class. If the status is outside that set, the assertion fails before any
 * parsing happens. The DiagnosticDescription constants pair a message key with its user-facing
 * text, so a deserialized error can be compared with the expected one.
 */
package it.util;

import com.atlassian.business.insights.core.rest.model.ErrorStatusResponse;
import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.core.rest.validation.DiagnosticDescription;

import io.restassured.response.Response;

import static org.hamcrest.CoreMatchers.anyOf;
import static org.hamcrest.CoreMatchers.is;

public final class RestResponse {

    /**
     * Each key and message must match the server text exactly for comparisons against deserialized
     * errors to succeed.
     */
    public static final DiagnosticDescription FORCE_EXPORT_INVALID_PARAM_ERROR =
            new DiagnosticDescription("data-pipeline.api.rest.queryparam.forceexport.invalid.should.be.boolean",
                                      "Invalid forceExport parameter. Acceptable values are true or false.");

    public static final DiagnosticDescription FROM_DATE_INVALID_PARAM_ERROR =
            new DiagnosticDescription(
                    "data-pipeline.api.rest.queryparam.fromdate.invalid.should.be.iso.offset.datetime",
                    "Invalid fromDate parameter. Acceptable ISO 8601 date format is yyyy-MM-ddTHH:mmTZD i.e. 2020-10-12T22:01:59Z"
                            + " or 2020-10-12T23:01:59+01:00 for UTC with offset. Make sure the url is encoded!");

    public static final DiagnosticDescription FROM_DATE_FUTURE_PARAM_ERROR =
            new DiagnosticDescription(
                    "data-pipeline.api.rest.queryparam.fromdate.should.not.be.future",
                    "The provided fromDate parameter must be in the past.");

    public static final DiagnosticDescription INSUFFICIENT_PERMISSIONS_ERROR =
            new DiagnosticDescription(
                    "data-pipeline.api.rest.insufficient.permissions.sysadmin.required",
                    "You cannot perform this operation due to insufficient permissions: sysadmin privileges required");

    public static final DiagnosticDescription NON_DC_LICENSE_ERROR =
            new DiagnosticDescription(
                    "data-pipeline.api.rest.dc.license.required",
                    "You cannot perform this operation due to license limitation: DC license required");

    public static final DiagnosticDescription SCHEMA_VERSION_INVALID_PARAM_ERROR =
            new DiagnosticDescription(
                    "data-pipeline.api.rest.queryparam.schemaversion.invalid.should.be.supported.integer.schemaversion",
                    "Invalid schemaVersion parameter. Acceptable value is a number representing one of the supported schema versions.");

    private RestResponse() {
    }

    /**
     * Accepts only 400, 403 or 401. A 200 or a 500 fails the rest-assured status assertion with an
     * AssertionError, and the body is never read as ErrorStatusResponse.
     */
    public static ErrorStatusResponse extractErrorStatusResponse(final Response response) {
        return response
                .then()
                .assertThat()
                .statusCode(anyOf(is(javax.ws.rs.core.Response.Status.BAD_REQUEST.getStatusCode()),
                                  is(javax.ws.rs.core.Response.Status.FORBIDDEN.getStatusCode()),
                                  is(javax.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode())))
                .extract()
                .as(ErrorStatusResponse.class);
    }

    public static ProcessStatusResponse extractSuccessfulProcessStatusResponse(final Response response) {
        // Delegates to the generic extractor, which allows 200 or 202.
        return extractSuccessfulResponse(response, ProcessStatusResponse.class);
    }

    /**
     * The assertion runs before as(clazz), so a 4xx or 5xx body is never mapped onto the success
     * type. T can be any class that rest-assured can deserialize from the body.
     */
    public static <T> T extractSuccessfulResponse(final Response response, final Class<T> clazz) {
        return response
                .then()
                .assertThat()
                .statusCode(anyOf(is(javax.ws.rs.core.Response.Status.OK.getStatusCode()),
                                  is(javax.ws.rs.core.Response.Status.ACCEPTED.getStatusCode())))
                .extract()
                .as(clazz);
    }

    /**
     * Builds the message by plain text substitution rather than MessageFormat, so quotes and
     * braces pass through literally. For example, "fromDate" yields: Missing query parameter
     * "fromDate" value. Please provide the value or remove the parameter from the query. A null
     * argument makes String.replace throw NullPointerException.
     */
    public static DiagnosticDescription getMissingQueryParameterValueError(final String missingParameter) {
        String key = "data-pipeline.api.rest.queryparam.declared.parameter.missing.value";
        String message = "Missing query parameter \"{0}\" value. Please provide the value or remove the parameter from the query."
                .replace("{0}", missingParameter);
        return new DiagnosticDescription(key, message);
    }
}
