package it.util;

/**
 * Jira custom field types the ITs create, each with a searcher that fits it.
 */
public enum CustomFieldProp {
    TEXT_FIELD("textfield", "textsearcher"),
    TEXT_AREA("textarea", "textsearcher"),
    DATE_TIME("datetime", "datetimerange"),
    DATE_PICKER("datepicker", "daterange"),
    MULTI_CHECKBOXES("multicheckboxes", "multiselectsearcher"),
    MULTI_SELECT("multiselect", "multiselectsearcher"),
    SELECT("select", "multiselectsearcher"),
    RADIO_BUTTONS("radiobuttons", "multiselectsearcher"),
    FLOAT("float", "exactnumber"),
    IMPORT_ID("importid", "exactnumber"),
    USER_PICKER("userpicker", "userpickergroupsearcher"),
    MULTI_USER_PICKER("multiuserpicker", "userpickergroupsearcher"),
    GROUP_PICKER("grouppicker", "grouppickersearcher"),
    MULTI_GROUP_PICKER("multigrouppicker", "grouppickersearcher"),
    PROJECT_PICKER("project", "projectsearcher"),
    VERSION("version", "versionsearcher"),
    MULTI_VERSION("multiversion", "versionsearcher"),
    URL("url", "exacttextsearcher"),
    READ_ONLY_FIELD("readonlyfield", "textsearcher");

    private static final String SYSTEM_TYPES = "com.atlassian.jira.plugin.system.customfieldtypes:";

    private final String type;
    private final String searcher;

    CustomFieldProp(String type, String searcher) {
        this.type = SYSTEM_TYPES + type;
        this.searcher = SYSTEM_TYPES + searcher;
    }

    /**
     * The full module key of the custom field type.
     */
    public String getType() {
        return type;
    }

    /**
     * The full module key of the field's searcher.
     */
    public String getSearcher() {
        return searcher;
    }
}
