package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

/**
 * Stand-in for the Jira Service Management test response describing a created organization.
 */
public class OrganizationSetupDataResponse {

    private final long id;

    public OrganizationSetupDataResponse(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
