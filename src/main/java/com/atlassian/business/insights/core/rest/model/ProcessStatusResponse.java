/*
 * Immutable snapshot of one export job as a REST body. It holds the job's id, ExportProgressStatus
 * and node; its start, completion and cancellation times; the config it ran with and its schema
 * version; its statistics and export root; and lists of errors and warnings. Jackson builds it
 * through the twelve-argument constructor and builds the nested Statistics through its own
 * constructor, each ignoring unknown keys. Nothing is derived or checked: the getters return each
 * stored reference as it is, so any of them may be null.
 */
package com.atlassian.business.insights.core.rest.model;

import com.atlassian.business.insights.core.ao.dao.entity.ExportProgressStatus;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * An export job as {@code /export} and {@code /history} report it. Every field is null when no job exists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProcessStatusResponse {

    /**
     * What a job has written so far.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Statistics {

        /**
         * Boxed, so a statistics object without these keys reports null instead of zero.
         */
        private final Integer exportedEntities;
        private final Integer writtenRows;

        @JsonCreator
        public Statistics(@JsonProperty("exportedEntities") Integer exportedEntities,
                          @JsonProperty("writtenRows") Integer writtenRows) {
            this.exportedEntities = exportedEntities;
            this.writtenRows = writtenRows;
        }

        public Integer getExportedEntities() {
            return exportedEntities;
        }

        public Integer getWrittenRows() {
            return writtenRows;
        }
    }

    private final Integer jobId;
    private final ExportProgressStatus status;
    private final String nodeId;
    /**
     * The three times are carried as strings, not instants, so no parsing or time zone conversion
     * happens here and each value passes through exactly as the JSON gives it.
     */
    private final String startTime;
    private final String completedTime;
    private final String cancelledTime;
    /**
     * The config, schema and statistics are nested objects that Jackson builds with their own
     * annotated constructors.
     */
    private final ProcessStatusConfigResponse config;
    private final SchemaResponse schema;
    private final Statistics statistics;
    private final String rootExportPath;
    /**
     * Typed as plain Object, so Jackson fills each entry with whatever JSON shape it reads, such
     * as maps for JSON objects or strings for text, rather than a fixed error type.
     */
    private final List<Object> errors;
    private final List<Object> warnings;

    /**
     * Jackson matches these parameters by key name, not by position, but direct callers must keep
     * this order.
     */
    @JsonCreator
    @SuppressWarnings("checkstyle:ParameterNumber")
    public ProcessStatusResponse(@JsonProperty("jobId") Integer jobId,
                                 @JsonProperty("status") ExportProgressStatus status,
                                 @JsonProperty("nodeId") String nodeId,
                                 @JsonProperty("startTime") String startTime,
                                 @JsonProperty("completedTime") String completedTime,
                                 @JsonProperty("cancelledTime") String cancelledTime,
                                 @JsonProperty("config") ProcessStatusConfigResponse config,
                                 @JsonProperty("schema") SchemaResponse schema,
                                 @JsonProperty("statistics") Statistics statistics,
                                 @JsonProperty("rootExportPath") String rootExportPath,
                                 @JsonProperty("errors") List<Object> errors,
                                 @JsonProperty("warnings") List<Object> warnings) {
        this.jobId = jobId;
        this.status = status;
        this.nodeId = nodeId;
        this.startTime = startTime;
        this.completedTime = completedTime;
        this.cancelledTime = cancelledTime;
        this.config = config;
        this.schema = schema;
        this.statistics = statistics;
        this.rootExportPath = rootExportPath;
        this.errors = errors;
        this.warnings = warnings;
    }

    public Integer getJobId() {
        return jobId;
    }

    public ExportProgressStatus getStatus() {
        return status;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getCompletedTime() {
        return completedTime;
    }

    public String getCancelledTime() {
        return cancelledTime;
    }

    public ProcessStatusConfigResponse getConfig() {
        return config;
    }

    public SchemaResponse getSchema() {
        return schema;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public String getRootExportPath() {
        return rootExportPath;
    }

    public List<Object> getErrors() {
        return errors;
    }

    public List<Object> getWarnings() {
        return warnings;
    }
}
