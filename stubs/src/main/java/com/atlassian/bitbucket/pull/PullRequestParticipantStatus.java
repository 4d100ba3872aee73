package com.atlassian.bitbucket.pull;

/**
 * Stand-in for the Bitbucket statuses of a pull request reviewer.
 */
public enum PullRequestParticipantStatus {
    NEEDS_WORK, APPROVED, UNAPPROVED
}
