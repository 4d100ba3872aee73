/*
 * Immutable pair of a schema version number and its SchemaStatus, read by Jackson from the keys
 * version and status with other keys ignored. Equality and hashing use both values, so version 2
 * ACTIVE and version 2 DEPRECATED are different entries.
 */
package com.atlassian.business.insights.core.rest.model;

import com.atlassian.business.insights.api.schema.SchemaStatus;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * A schema version and its status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaResponse {

    /**
     * Primitive, so a body without a version key yields 0.
     */
    private final int version;
    private final SchemaStatus status;

    @JsonCreator
    public SchemaResponse(@JsonProperty("version") int version, @JsonProperty("status") SchemaStatus status) {
        this.version = version;
        this.status = status;
    }

    public int getVersion() {
        return version;
    }

    public SchemaStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SchemaResponse)) {
            return false;
        }
        SchemaResponse that = (SchemaResponse) o;
        // Enum constants are singletons, so == compares status correctly and also treats two nulls
        // as equal.
        return version == that.version && status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, status);
    }

    @Override
    public String toString() {
        return "SchemaResponse{version=" + version + ", status=" + status + "}";
    }
}
