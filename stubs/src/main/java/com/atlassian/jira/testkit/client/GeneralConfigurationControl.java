package com.atlassian.jira.testkit.client;

/**
 * Stand-in for the Jira test-kit control of the general configuration; only the environment data is used.
 */
public class GeneralConfigurationControl extends RestApiClient {

    public GeneralConfigurationControl(EnvironmentData environment) {
        super(environment);
    }

    public EnvironmentData getEnvironmentData() {
        return environment;
    }
}
