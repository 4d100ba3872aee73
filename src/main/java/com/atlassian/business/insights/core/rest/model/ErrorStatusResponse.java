/*
 * Immutable body of an error response: a numeric status code, a message, and a list of
 * DiagnosticDescription entries that each carry a key and a message. Jackson fills it from the
 * matching JSON keys and ignores the rest.
 */
package com.atlassian.business.insights.core.rest.model;

import com.atlassian.business.insights.core.rest.validation.DiagnosticDescription;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Body of an error answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorStatusResponse {

    private final int statusCode;
    private final String message;
    /**
     * Kept as passed, not copied. A missing errors key leaves it null rather than empty, so
     * callers should check before iterating.
     */
    private final List<DiagnosticDescription> errors;

    @JsonCreator
    public ErrorStatusResponse(@JsonProperty("statusCode") int statusCode,
                               @JsonProperty("message") String message,
                               @JsonProperty("errors") List<DiagnosticDescription> errors) {
        this.statusCode = statusCode;
        this.message = message;
        this.errors = errors;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public List<DiagnosticDescription> getErrors() {
        return errors;
    }
}
