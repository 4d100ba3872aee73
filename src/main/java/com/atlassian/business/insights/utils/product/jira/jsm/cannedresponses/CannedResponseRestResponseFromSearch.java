package com.atlassian.business.insights.utils.product.jira.jsm.cannedresponses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A canned response as Service Management's canned response search lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CannedResponseRestResponseFromSearch {

    private Long id;
    private String title;
    private Long totalUsageCount;
    private long lastUpdatedDate;
    private String createdUser;
    private String lastUpdatedUser;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Long getTotalUsageCount() {
        return totalUsageCount;
    }

    /**
     * When the canned response was last updated, in epoch milliseconds.
     */
    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    /**
     * The username of its creator; null once that user is deleted.
     */
    public String getCreatedUser() {
        return createdUser;
    }

    /**
     * The username of its last updater; null once that user is deleted.
     */
    public String getLastUpdatedUser() {
        return lastUpdatedUser;
    }
}
