package com.atlassian.bitbucket.test;

/**
 * Stand-in for the Bitbucket functional-test helper of git: the git executable, {@code git} on the path unless the
 * system property {@code git.path} names another.
 */
public final class GitTestHelper {

    private GitTestHelper() {
    }

    public static String getGitPath() {
        return System.getProperty("git.path", "git");
    }
}
