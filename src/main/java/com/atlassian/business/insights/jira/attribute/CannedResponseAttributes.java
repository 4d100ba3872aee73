package com.atlassian.business.insights.jira.attribute;

/**
 * Attributes of the exported Service Management canned responses file.
 */
public enum CannedResponseAttributes {
    ID("canned_response_id"),
    TITLE("title"),
    USAGE_COUNT("usage_count"),
    LAST_UPDATED_DATE("last_updated_date"),
    CREATOR_USER_ID("creator_user_id"),
    LAST_UPDATER_USER_ID("last_updater_user_id");

    private final String exportName;

    CannedResponseAttributes(String exportName) {
        this.exportName = exportName;
    }

    /**
     * The CSV column of the attribute.
     */
    public String getExportName() {
        return exportName;
    }
}
