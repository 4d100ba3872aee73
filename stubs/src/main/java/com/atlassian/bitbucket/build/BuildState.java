package com.atlassian.bitbucket.build;

/**
 * Stand-in for the Bitbucket build states.
 */
public enum BuildState {
    SUCCESSFUL, FAILED, INPROGRESS
}
