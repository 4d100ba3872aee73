package com.atlassian.bitbucket.test;

import com.atlassian.bitbucket.rest.user.RestApplicationUser;

import io.restassured.path.json.JsonPath;
import io.restassured.response.Response;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static com.atlassian.bitbucket.test.BitbucketRest.asAdmin;
import static com.atlassian.bitbucket.test.BitbucketRest.succeeded;
import static com.atlassian.bitbucket.test.BitbucketRest.url;

/**
 * Stand-in for the Bitbucket functional-test helper of users.
 */
public final class UserTestHelper {

    private static final int PAGE_SIZE = 100;

    private UserTestHelper() {
    }

    public static void createUser(String name, String password, String displayName, String email, boolean addToDefaultGroup) {
        succeeded(asAdmin().queryParam("name", name).queryParam("password", password).queryParam("displayName", displayName)
                .queryParam("emailAddress", email).queryParam("addToDefaultGroup", addToDefaultGroup).queryParam("notify", false)
                .post(url("/admin/users")));
    }

    /**
     * The names of all users, page by page.
     */
    public static Set<String> allUsernames() {
        Set<String> names = new LinkedHashSet<>();
        int start = 0;
        while (true) {
            JsonPath page = succeeded(asAdmin().queryParam("start", start).queryParam("limit", PAGE_SIZE).get(url("/users")))
                    .jsonPath();
            names.addAll(page.getList("values.name", String.class));
            if (page.getBoolean("isLastPage")) {
                return names;
            }
            start = page.getInt("nextPageStart");
        }
    }

    /**
     * The user of exactly that name, which may differ in case from its slug.
     */
    public static RestApplicationUser getUser(String name) {
        return Arrays.stream(succeeded(asAdmin().queryParam("filter", name).get(url("/users"))).jsonPath()
                        .getObject("values", RestApplicationUser[].class))
                .filter(user -> name.equals(user.getName()))
                .findFirst()
                .orElseThrow(() -> new AssertionError("No Bitbucket user " + name));
    }

    /**
     * Deletes the users; with {@code ignoreFailures}, a user that cannot be deleted is left.
     */
    public static void deleteUsers(boolean ignoreFailures, String... names) {
        for (String name : names) {
            Response response = asAdmin().queryParam("name", name).delete(url("/admin/users"));
            if (!ignoreFailures) {
                succeeded(response);
            }
        }
    }
}
