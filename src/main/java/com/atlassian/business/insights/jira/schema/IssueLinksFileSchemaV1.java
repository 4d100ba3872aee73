package com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;

/**
 * The schema of the exported issue links file.
 */
public interface IssueLinksFileSchemaV1 extends FileSchema {
}
