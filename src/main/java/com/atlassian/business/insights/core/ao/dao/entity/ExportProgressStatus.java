package com.atlassian.business.insights.core.ao.dao.entity;

/**
 * The states of an export job.
 */
public enum ExportProgressStatus {
    STARTED,
    COMPLETED,
    FAILED,
    CANCELLED
}
