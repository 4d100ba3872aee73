package com.atlassian.jira.testkit.client;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the Jira test-kit environment data: where the Jira under test runs, and its administrator.
 */
public class EnvironmentData {

    private final URL baseUrl;
    private final String adminUsername;
    private final String adminPassword;

    public EnvironmentData(String baseUrl, String adminUsername, String adminPassword) {
        try {
            this.baseUrl = new URL(baseUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        this.adminUsername = adminUsername;
        this.adminPassword = adminPassword;
    }

    /**
     * Jira's base URL, with its context path and no trailing slash.
     */
    public URL getBaseUrl() {
        return baseUrl;
    }

    String getAdminUsername() {
        return adminUsername;
    }

    String getAdminPassword() {
        return adminPassword;
    }
}
