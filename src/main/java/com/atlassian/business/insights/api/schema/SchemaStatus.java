package com.atlassian.business.insights.api.schema;

/**
 * Lifecycle status of an export schema version.
 */
public enum SchemaStatus {
    ACTIVE,
    DEPRECATED,
    REMOVED
}
