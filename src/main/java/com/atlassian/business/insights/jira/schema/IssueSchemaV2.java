package com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;
import com.atlassian.business.insights.api.schema.Schema;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Version 2 of the issue schema: the issues file refers to users by id only, whose names are in the users file;
 * approvals come with it.
 */
public class IssueSchemaV2 implements Schema {

    private static final Set<String> USER_NAME_COLUMNS = Set.of("creator_name", "reporter_name", "assignee_name");

    private final List<FileSchema> fileSchemas;

    public IssueSchemaV2(SlaSchemaV1 slaSchema, ApprovalSchemaV1 approvalSchema, IssueHistoryFileSchemaV1 issueHistorySchema,
                         IssueLinksFileSchemaV1 issueLinksSchema) {
        List<String> issueColumns = IssueSchemaV1.ISSUE_COLUMNS.stream()
                .filter(column -> !USER_NAME_COLUMNS.contains(column))
                .collect(Collectors.toList());
        this.fileSchemas = Arrays.asList(new ColumnsFileSchema("issues", issueColumns), slaSchema, approvalSchema,
                issueHistorySchema, issueLinksSchema);
    }

    @Override
    public List<FileSchema> getFileSchemas() {
        return fileSchemas;
    }
}
