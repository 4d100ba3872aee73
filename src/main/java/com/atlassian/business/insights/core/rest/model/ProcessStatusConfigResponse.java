/*
 * Immutable pair of the exportFrom string and the forcedExport flag for a job, read by Jackson
 * from those keys with unknown keys ignored.
 */
package com.atlassian.business.insights.core.rest.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The configuration an export job runs with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessStatusConfigResponse {

    /**
     * Kept as the string the JSON carries; no date parsing happens here.
     */
    private final String exportFrom;
    private final boolean forcedExport;

    @JsonCreator
    public ProcessStatusConfigResponse(@JsonProperty("exportFrom") String exportFrom,
                                       @JsonProperty("forcedExport") boolean forcedExport) {
        this.exportFrom = exportFrom;
        this.forcedExport = forcedExport;
    }

    public String getExportFrom() {
        return exportFrom;
    }

    public boolean isForcedExport() {
        return forcedExport;
    }
}
