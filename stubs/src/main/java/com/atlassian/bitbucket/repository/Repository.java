package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.project.Project;

/**
 * Stand-in for the Bitbucket repository.
 */
public interface Repository {

    /**
     * Bitbucket's Repository also has getName and more; this stub has only these three getters.
     */
    int getId();

    Project getProject();

    String getSlug();
}
