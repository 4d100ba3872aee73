package com.atlassian.business.insights.jira.extract.user;

/**
 * Converts a user into the record written to the users file.
 */
public interface UserToLogRecordConverter {
}
