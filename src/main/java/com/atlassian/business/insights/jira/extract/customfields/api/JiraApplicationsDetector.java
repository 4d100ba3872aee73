package com.atlassian.business.insights.jira.extract.customfields.api;

/**
 * Detects which Jira applications (Software, Service Management) are installed.
 */
public interface JiraApplicationsDetector {
}
