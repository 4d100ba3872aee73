package com.atlassian.business.insights.jira.attribute;

/**
 * Attributes of the exported Service Management knowledge base events file.
 */
public enum KbStatsEventAttributes {
    PROJECT_KEY("project_key"),
    SERVICE_DESK_ID("service_desk_id"),
    EVENT_TIME("event_time"),
    EVENT_KEY("event_key"),
    PAGE_ID("page_id"),
    SPACE_KEY("space_key"),
    PAGE_TITLE("page_title"),
    APP_LINK_ID("app_link_id"),
    ISSUE_KEY("issue_key");

    private final String exportName;

    KbStatsEventAttributes(String exportName) {
        this.exportName = exportName;
    }

    /**
     * The CSV column of the attribute.
     */
    public String getExportName() {
        return exportName;
    }
}
