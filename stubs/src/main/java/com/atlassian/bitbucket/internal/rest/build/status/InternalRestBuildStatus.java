package com.atlassian.bitbucket.internal.rest.build.status;

import com.atlassian.bitbucket.rest.build.RestBuildStatus;

/**
 * Stand-in for the Bitbucket internal REST build status, as build status searches answer it.
 */
public class InternalRestBuildStatus extends RestBuildStatus {
}
