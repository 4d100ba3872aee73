package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;

/**
 * Stand-in for the Confluence test REST client: opens REST sessions against one Confluence.
 */
public class ConfluenceRestClient {

    private final String baseUrl;
    private final String adminUsername;
    private final String adminPassword;

    public ConfluenceRestClient(String baseUrl, String adminUsername, String adminPassword) {
        this.baseUrl = baseUrl;
        this.adminUsername = adminUsername;
        this.adminPassword = adminPassword;
    }

    public ConfluenceRestSession getAdminSession() {
        return new ConfluenceRestSession(baseUrl, adminUsername, adminPassword);
    }

    public ConfluenceRestSession createSession(UserWithDetails user) {
        return new ConfluenceRestSession(baseUrl, user.getUsername(), user.getPassword());
    }
}
