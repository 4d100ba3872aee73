/*
 * Holds one canned response together with its service desk id, instance URL and project key, and
 * compares two of them field by field across all nine fields. It is immutable, with getters only
 * for the usage count and last updater id.
 */
package com.atlassian.business.insights.utils.product.jira.jsm.cannedresponses;

import java.util.Objects;

/**
 * A canned response with its service desk, as the canned responses file holds it.
 */
public final class EnrichedCannedResponseDocument {

    private final int serviceDeskId;
    private final String instanceUrl;
    private final String projectKey;
    private final Long id;
    private final String title;
    private final Long usageCount;
    /**
     * Kept as a String, so equality compares the exact text, not the instant it stands for.
     */
    private final String lastUpdatedDate;
    /**
     * User ids, not usernames, for both the creator and the last updater.
     */
    private final Long creatorUserId;
    private final Long lastUpdaterUserId;

    @SuppressWarnings("checkstyle:ParameterNumber")
    public EnrichedCannedResponseDocument(int serviceDeskId, String instanceUrl, String projectKey, Long id, String title,
                                          Long usageCount, String lastUpdatedDate, Long creatorUserId, Long lastUpdaterUserId) {
        this.serviceDeskId = serviceDeskId;
        this.instanceUrl = instanceUrl;
        this.projectKey = projectKey;
        this.id = id;
        this.title = title;
        this.usageCount = usageCount;
        this.lastUpdatedDate = lastUpdatedDate;
        this.creatorUserId = creatorUserId;
        this.lastUpdaterUserId = lastUpdaterUserId;
    }

    public Long getUsageCount() {
        return usageCount;
    }

    public Long getLastUpdaterUserId() {
        return lastUpdaterUserId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so instanceof here matches only this exact type.
        if (!(o instanceof EnrichedCannedResponseDocument)) {
            return false;
        }
        EnrichedCannedResponseDocument that = (EnrichedCannedResponseDocument) o;
        // serviceDeskId is an int and compared with ==. The other fields go through
        // Objects.equals, so two nulls count as equal, e.g. two rows whose creator user ids are
        // both null.
        return serviceDeskId == that.serviceDeskId && Objects.equals(instanceUrl, that.instanceUrl)
                && Objects.equals(projectKey, that.projectKey) && Objects.equals(id, that.id) && Objects.equals(title, that.title)
                && Objects.equals(usageCount, that.usageCount) && Objects.equals(lastUpdatedDate, that.lastUpdatedDate)
                && Objects.equals(creatorUserId, that.creatorUserId) && Objects.equals(lastUpdaterUserId, that.lastUpdaterUserId);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal documents get equal hash
        // codes.
        return Objects.hash(serviceDeskId, instanceUrl, projectKey, id, title, usageCount, lastUpdatedDate, creatorUserId,
                lastUpdaterUserId);
    }

    @Override
    public String toString() {
        // Prints all nine fields by name; null fields show as "null".
        return "EnrichedCannedResponseDocument{serviceDeskId=" + serviceDeskId + ", instanceUrl=" + instanceUrl + ", projectKey="
                + projectKey + ", id=" + id + ", title=" + title + ", usageCount=" + usageCount + ", lastUpdatedDate="
                + lastUpdatedDate + ", creatorUserId=" + creatorUserId + ", lastUpdaterUserId=" + lastUpdaterUserId + "}";
    }
}
