package com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;

/**
 * The schema of the exported issue history file.
 */
public interface IssueHistoryFileSchemaV1 extends FileSchema {
}
