package com.atlassian.business.insights.jira.config;

/**
 * Keeps the Jira-specific export configuration.
 */
public interface JiraExportConfigKeeper {
}
