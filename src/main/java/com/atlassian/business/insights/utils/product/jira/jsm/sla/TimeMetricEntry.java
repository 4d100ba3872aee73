package com.atlassian.business.insights.utils.product.jira.jsm.sla;

/**
 * An SLA (time metric) of a service desk project.
 */
public class TimeMetricEntry {

    private final Long id;
    private final String projectKey;

    public TimeMetricEntry(Long id, String projectKey) {
        this.id = id;
        this.projectKey = projectKey;
    }

    public Long getId() {
        return id;
    }

    public String getProjectKey() {
        return projectKey;
    }
}
