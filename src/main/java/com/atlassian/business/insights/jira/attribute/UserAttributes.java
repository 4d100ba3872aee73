package com.atlassian.business.insights.jira.attribute;

/**
 * Attributes of the exported Jira users file.
 */
public enum UserAttributes {
    ID("user_id"),
    NAME("user_name"),
    FULL_NAME("user_fullname"),
    EMAIL("user_email");

    private final String exportName;

    UserAttributes(String exportName) {
        this.exportName = exportName;
    }

    /**
     * The CSV column of the attribute.
     */
    public String getExportName() {
        return exportName;
    }
}
