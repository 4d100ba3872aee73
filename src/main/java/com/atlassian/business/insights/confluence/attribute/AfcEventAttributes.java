package com.atlassian.business.insights.confluence.attribute;

/**
 * Attributes of the exported Confluence analytics (AFC) events file.
 */
public enum AfcEventAttributes {
    ID_ATTR("event_id"),
    NAME_ATTR("event_name"),
    AUTHOR_ATTR("event_author_id"),
    SPACE_KEY_ATTR("event_space_key"),
    CONTAINER_ID_ATTR("event_container_id"),
    CONTENT_ID_ATTR("event_content_id");

    private final String exportName;

    AfcEventAttributes(String exportName) {
        this.exportName = exportName;
    }

    /**
     * The CSV column of the attribute.
     */
    public String getExportName() {
        return exportName;
    }
}
