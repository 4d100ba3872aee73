package com.atlassian.bitbucket.test;

import static com.atlassian.bitbucket.test.BitbucketRest.asAdmin;

/**
 * Stand-in for the Bitbucket functional-test helper of banners: removes the site's announcement banner, if any.
 */
public final class BannerTestHelper {

    private BannerTestHelper() {
    }

    public static void dismissBanners(String baseUrl) {
        asAdmin().delete(baseUrl + BitbucketRest.API + "/admin/banner");
    }
}
