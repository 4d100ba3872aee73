/*
 * Builds the list of file schemas for version 1 of the issue export. The list is an issues file
 * whose columns come from ISSUE_COLUMNS, followed by the SLA, issue history and issue links
 * schemas passed in. IssueSchemaV2 filters the package-private ISSUE_COLUMNS.
 */
package com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;
import com.atlassian.business.insights.api.schema.Schema;

import java.util.Arrays;
import java.util.List;

/**
 * Version 1 of the issue schema: the issues file with the users' names, and the files that come with it.
 */
public class IssueSchemaV1 implements Schema {

    /**
     * The issues file header in order, 40 columns. ColumnsFileSchema keeps this order, and a
     * repeated name would collapse into one column.
     */
    static final List<String> ISSUE_COLUMNS = List.of(
            "id", "instance_url", "key", "url", "project_key", "project_name", "project_type", "project_category",
            "issue_type", "summary", "description", "environment", "creator_id", "creator_name", "reporter_id",
            "reporter_name", "assignee_id", "assignee_name", "status", "status_category", "priority_sequence",
            "priority_name", "resolution", "watcher_count", "vote_count", "created_date", "resolution_date",
            "updated_date", "due_date", "estimate", "original_estimate", "time_spent", "parent_id", "security_level",
            "labels", "components", "affected_versions", "fix_versions", "archived_by_user_id", "archived_date");

    private final List<FileSchema> fileSchemas;

    public IssueSchemaV1(SlaSchemaV1 slaSchema, IssueHistoryFileSchemaV1 issueHistorySchema,
                         IssueLinksFileSchemaV1 issueLinksSchema) {
        // The issues schema comes first, then the injected schemas in parameter order.
        this.fileSchemas = Arrays.asList(new ColumnsFileSchema("issues", ISSUE_COLUMNS), slaSchema, issueHistorySchema,
                issueLinksSchema);
    }

    @Override
    public List<FileSchema> getFileSchemas() {
        return fileSchemas;
    }
}
