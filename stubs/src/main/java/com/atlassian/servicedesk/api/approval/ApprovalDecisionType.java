package com.atlassian.servicedesk.api.approval;

/**
 * Stand-in for the Jira Service Management API's decision of an approval.
 */
public enum ApprovalDecisionType {
    APPROVED,
    REJECTED
}
