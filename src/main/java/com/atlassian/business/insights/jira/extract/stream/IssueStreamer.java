package com.atlassian.business.insights.jira.extract.stream;

/**
 * Streams the issues an export writes.
 */
public interface IssueStreamer {
}
