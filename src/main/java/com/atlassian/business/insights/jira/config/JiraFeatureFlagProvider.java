/*
 * Enum that maps each flagged Jira export to the string key of its dark feature. Callers read the
 * key through featureKey; the enum itself does no check of whether a flag is on.
 */
package com.atlassian.business.insights.jira.config;

/**
 * The Jira dark features that switch on exports still behind a flag.
 */
public enum JiraFeatureFlagProvider {
    ALL_EXPORTABLE_CUSTOM_FIELDS("data-pipeline.feature.jira.all.exportable.custom.fields"),
    ISSUE_HISTORY_EXPORT("data-pipeline.feature.jira.issue.history.export"),
    ARCHIVED_ISSUE_EXPORT("data-pipeline.feature.jira.archived.issue.export"),
    ISSUE_LINKS_EXPORT("data-pipeline.feature.jira.issue.links.export"),
    JSM_APPROVALS_EXPORT("data-pipeline.feature.jira.jsm.approvals.export"),
    ISSUE_RANK_EXPORT("data-pipeline.feature.jira.issue.rank.export"),
    JSM_CANNED_RESPONSES_EXPORT("data-pipeline.feature.jira.jsm.canned.responses.export"),
    JSM_KB_STATS_EVENTS_EXPORT("data-pipeline.feature.jira.jsm.kb.stats.events.export");

    private final String featureKey;

    JiraFeatureFlagProvider(String featureKey) {
        this.featureKey = featureKey;
    }

    /**
     * The dark feature key of the flag.
     */
    public String featureKey() {
        // Returns the key as declared; for example, ISSUE_RANK_EXPORT gives
        // data-pipeline.feature.jira.issue.rank.export.
        return featureKey;
    }
}
