package com.atlassian.bitbucket.comment;

/**
 * Stand-in for the Bitbucket comment severities.
 */
public enum CommentSeverity {
    BLOCKER
}
