package com.atlassian.jira.testkit.client;

/**
 * Stand-in for the Jira test-kit class whose class loader finds the data files to restore.
 */
public class RestoreDataResources {
}
