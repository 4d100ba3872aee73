package com.atlassian.bitbucket.test;

import static com.atlassian.bitbucket.test.BitbucketRest.asAdmin;
import static com.atlassian.bitbucket.test.BitbucketRest.succeeded;
import static com.atlassian.bitbucket.test.BitbucketRest.url;

/**
 * Stand-in for the Bitbucket functional-test helper of permissions.
 */
public final class PermissionsTestHelper {

    private PermissionsTestHelper() {
    }

    public static void setGlobalPermissionForUser(String username, String permission) {
        succeeded(asAdmin().queryParam("name", username).queryParam("permission", permission)
                .put(url("/admin/permissions/users")));
    }
}
