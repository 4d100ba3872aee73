package com.atlassian.bitbucket.pull;

/**
 * Stand-in for the Bitbucket pull request states.
 */
public enum PullRequestState {
    OPEN, MERGED, DECLINED
}
