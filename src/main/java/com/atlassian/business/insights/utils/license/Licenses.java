package com.atlassian.business.insights.utils.license;

/**
 * The Jira licences the ITs restore Jira with. No licence is held here: each is read from a system property that the
 * user sets to a licence of their own Jira, and is empty when unset.
 */
public enum Licenses {
    /**
     * A Data Center licence covering Jira Software and Jira Service Management; property {@code jira.license.dc}.
     */
    JIRA_DC_ALL_APPS("jira.license.dc"),
    /**
     * A Server (not Data Center) licence; property {@code jira.license.server}.
     */
    JIRA_SERVER("jira.license.server");

    private final String property;

    Licenses(String property) {
        this.property = property;
    }

    public String getLicense() {
        return System.getProperty(property, "");
    }
}
