package com.atlassian.bitbucket.permission;

/**
 * Stand-in for the Bitbucket permissions.
 */
public enum Permission {
    SYS_ADMIN
}
