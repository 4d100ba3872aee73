package com.atlassian.jira.testkit.client;

import java.io.File;

/**
 * Stand-in for the Jira test-kit data import control; only its file separator is used.
 */
public class DataImportControl {

    public static final String FS = File.separator;
}
