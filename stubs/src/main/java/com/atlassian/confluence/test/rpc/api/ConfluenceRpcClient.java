package com.atlassian.confluence.test.rpc.api;

import com.atlassian.confluence.test.api.model.person.UserWithDetails;

/**
 * Stand-in for the Confluence test RPC client: opens remote API sessions against one Confluence.
 */
public class ConfluenceRpcClient {

    private final String baseUrl;
    private final String adminUsername;
    private final String adminPassword;

    public ConfluenceRpcClient(String baseUrl, String adminUsername, String adminPassword) {
        this.baseUrl = baseUrl;
        this.adminUsername = adminUsername;
        this.adminPassword = adminPassword;
    }

    public ConfluenceRpcSession getAdminSession() {
        return new ConfluenceRpcSession(baseUrl, adminUsername, adminPassword);
    }

    public ConfluenceRpcSession createSession(UserWithDetails user) {
        return new ConfluenceRpcSession(baseUrl, user.getUsername(), user.getPassword());
    }
}
