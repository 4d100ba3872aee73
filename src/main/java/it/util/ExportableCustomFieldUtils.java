/*
 * Holds a fixed table of eight exportable custom field definitions, exposed as one public constant
 * for code that compares exported field metadata against known values. Every entry is built from
 * four literal strings: a field key, a display name, a description and a type key. The class only
 * carries this data; its private constructor keeps it from being instantiated.
 */
package it.util;

import com.atlassian.business.insights.api.customfields.model.ExportableCustomField;

public final class ExportableCustomFieldUtils {

    /**
     * Entries are listed in ascending key order, and the key numbers are not contiguous: for
     * example, nothing sits between customfield_10003 and customfield_10005. Each description
     * string is kept exactly as written, so any check that matches on full text will fail if it is
     * edited. Adding a field means appending another four-string constructor call in the same
     * argument order.
     */
    public static final ExportableCustomField[] PREDEFINED_APPS_CUSTOM_FIELDS = {
            new ExportableCustomField(
                    "customfield_10001",
                    "Customer Request Type",
                    "Holds information about which Service Desk was used to create a ticket. This custom field is created programmatically and must not be modified.",
                    "com.atlassian.servicedesk:vp-origin"),
            new ExportableCustomField(
                    "customfield_10002",
                    "Organizations",
                    "Stores the organizations that are associated with a Service Desk customer portal requests. This custom field is created programmatically and required by Service Desk.",
                    "com.atlassian.servicedesk:sd-customer-organizations"),
            new ExportableCustomField(
                    "customfield_10003",
                    "Development",
                    "Development Summary Field for Jira Software use only.",
                    "com.atlassian.jira.plugins.jira-development-integration-plugin:devsummary"),
            new ExportableCustomField(
                    "customfield_10005",
                    "Epic Status",
                    "Epic Status field for Jira Software use only.",
                    "com.pyxis.greenhopper.jira:gh-epic-status"),
            new ExportableCustomField(
                    "customfield_10008",
                    "Sprint",
                    "Jira Software sprint field",
                    "com.pyxis.greenhopper.jira:gh-sprint"),
            new ExportableCustomField(
                    "customfield_10010",
                    "Story Points",
                    "Measurement of complexity and/or size of a requirement.",
                    "com.atlassian.jira.plugin.system.customfieldtypes:float"),
            new ExportableCustomField(
                    "customfield_10100",
                    "Satisfaction",
                    "Stores request feedback in Service Desk requests. This custom field is created programmatically and required by Service Desk.",
                    "com.atlassian.servicedesk:sd-request-feedback"),
            new ExportableCustomField(
                    "customfield_10101",
                    "Satisfaction date",
                    "Stores request feedback date in Service Desk requests. This custom field is created programmatically and required by Service Desk.",
                    "com.atlassian.servicedesk:sd-request-feedback-date")
    };

    /**
     * No instances are needed because the class exposes only a static constant.
     */
    private ExportableCustomFieldUtils() {
    }
}
