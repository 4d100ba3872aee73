package com.atlassian.business.insights.jira.extract.user;

/**
 * Streams the users an export writes.
 */
public interface UserStreamer {
}
