package com.atlassian.bitbucket.comment;

/**
 * Stand-in for the Bitbucket comment states.
 */
public enum CommentState {
    OPEN, RESOLVED
}
