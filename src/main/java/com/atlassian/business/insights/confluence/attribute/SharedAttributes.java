package com.atlassian.business.insights.confluence.attribute;

/**
 * Attributes that several exported Confluence files share.
 */
public enum SharedAttributes {
    INSTANCE_URL("instance_url"),
    CREATED_DATE("created_date");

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
