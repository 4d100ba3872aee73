/*
 * Immutable response body for a cancellation request, holding the job id, an OK or WARNING status
 * and a message. Jackson builds it from the JSON keys jobId, status and message and skips any
 * other key, and the getters return the values unchanged.
 */
package com.atlassian.business.insights.core.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of {@code DELETE /export}: the outcome of a cancellation request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CancellationStatusResponse {

    /**
     * Whether the job could be cancelled.
     */
    public enum Status {
        OK,
        WARNING
    }

    /**
     * Boxed, so a body without a jobId key leaves it null instead of zero.
     */
    private final Integer jobId;
    private final Status status;
    private final String message;

    @JsonCreator
    public CancellationStatusResponse(@JsonProperty("jobId") Integer jobId,
                                      @JsonProperty("status") Status status,
                                      @JsonProperty("message") String message) {
        this.jobId = jobId;
        this.status = status;
        this.message = message;
    }

    public Integer getJobId() {
        return jobId;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
