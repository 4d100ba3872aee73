package com.atlassian.bitbucket.project;

/**
 * Stand-in for the Bitbucket project.
 */
public interface Project {

    /**
     * Bitbucket's Project also has getId and getName; this stub has only getKey.
     */
    String getKey();
}
