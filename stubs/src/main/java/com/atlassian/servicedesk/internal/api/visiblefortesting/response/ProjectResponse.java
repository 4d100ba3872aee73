package com.atlassian.servicedesk.internal.api.visiblefortesting.response;

/**
 * Stand-in for the Jira Service Management test response describing a service desk project.
 */
public class ProjectResponse {

    private final Long projectId;
    private final String projectKey;
    private final Long portalId;
    private final Long serviceDeskId;

    public ProjectResponse(Long projectId, String projectKey, Long portalId, Long serviceDeskId) {
        this.projectId = projectId;
        this.projectKey = projectKey;
        this.portalId = portalId;
        this.serviceDeskId = serviceDeskId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public Long getPortalId() {
        return portalId;
    }

    public Long getServiceDeskId() {
        return serviceDeskId;
    }
}
