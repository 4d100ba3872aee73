package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

/**
 * Stand-in for the Jira Service Management test response describing a created organization.
 */
public class OrganizationSetupDataResponse {

    private final long id;
    private final String name;

    public OrganizationSetupDataResponse(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
