package com.atlassian.business.insights.jira.extract.serialize;

/**
 * Converts an issue into the records written to the export files.
 */
public interface IssueToLogRecordConverter {
}
