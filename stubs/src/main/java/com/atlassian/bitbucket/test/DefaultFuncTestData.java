package com.atlassian.bitbucket.test;

import com.atlassian.business.insights.utils.Product;

/**
 * Stand-in for the Bitbucket functional-test data: the Bitbucket under test (the base URL and admin of
 * {@link Product#BITBUCKET}) and the names of its default project and repository.
 */
public final class DefaultFuncTestData {

    private DefaultFuncTestData() {
    }

    public static String getBaseURL() {
        return Product.BITBUCKET.getBaseUrl();
    }

    public static String getAdminUser() {
        return Product.BITBUCKET.getAdminUser();
    }

    public static String getAdminPassword() {
        return Product.BITBUCKET.getAdminPassword();
    }

    public static String getProject1() {
        return "PROJECT_1";
    }

    public static String getProject1Repository1() {
        return "rep_1";
    }
}
