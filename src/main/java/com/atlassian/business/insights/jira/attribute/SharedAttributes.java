package com.atlassian.business.insights.jira.attribute;

/**
 * Attributes that several exported Jira files share.
 */
public enum SharedAttributes {
    INSTANCE_URL("instance_url"),
    PROJECT_KEY("project_key"),
    SERVICE_DESK_ID("service_desk_id");

    private final String exportName;

    SharedAttributes(String exportName) {
        this.exportName = exportName;
    }

    /**
     * The CSV column of the attribute.
     */
    public String getExportName() {
        return exportName;
    }
}
