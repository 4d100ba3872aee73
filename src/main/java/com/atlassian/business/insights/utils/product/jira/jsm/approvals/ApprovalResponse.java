package com.atlassian.business.insights.utils.product.jira.jsm.approvals;

/**
 * An approval of a Service Management request.
 */
public class ApprovalResponse {

    private final Long id;
    private final String name;
    private final long createdDate;

    public ApprovalResponse(Long id, String name, long createdDate) {
        this.id = id;
        this.name = name;
        this.createdDate = createdDate;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * When the approval was created, in epoch milliseconds.
     */
    public long getCreatedDate() {
        return createdDate;
    }
}
