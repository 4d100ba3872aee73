package com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;

/**
 * The schema of the exported Service Management approvals file.
 */
public interface ApprovalSchemaV1 extends FileSchema {
}
