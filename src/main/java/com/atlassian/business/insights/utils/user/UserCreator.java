/*
 * Creates users with random lowercase names by posting, with the product's administrator
 * credentials, to the user-creation REST endpoint of Jira, Confluence or Bitbucket. Each request's
 * answer goes through a REST Assured status check that fails on 300 or higher. For a Jira admin, a
 * second call adds the new user to the administrators group, and it runs only after the creation
 * call has passed that check.
 */
package com.atlassian.business.insights.utils.user;

import com.atlassian.business.insights.utils.HttpRequest;
import com.atlassian.business.insights.utils.Product;
import com.google.common.collect.ImmutableMap;

import io.restassured.response.Response;

import org.apache.commons.lang3.RandomStringUtils;

import static org.hamcrest.Matchers.lessThan;

/**
 * Creates users through a product's own REST API, as its administrator.
 */
public final class UserCreator {

    private static final String JIRA_ADMINISTRATORS_GROUP = "jira-administrators";

    private UserCreator() {
    }

    /**
     * Creates an ordinary user with a random name.
     */
    public static User createRandomUser(Product product) {
        return createRandomUser(product, User.Type.USER);
    }

    /**
     * Creates a user with a random name; its password is its name. An {@link User.Type#ADMIN} is a Jira administrator
     * without system administrator rights.
     */
    public static User createRandomUser(Product product, User.Type type) {
        // Ten random letters or digits, lowercased, follow a fixed prefix; the same string also
        // serves as the password and as the local part of the email.
        String username = "user-" + RandomStringUtils.randomAlphanumeric(10).toLowerCase();
        String displayName = "User " + username;
        String email = username + "@example.com";
        Response response;
        switch (product) {
            case JIRA:
                response = asAdmin(product)
                        .body(ImmutableMap.of("name", username, "password", username, "emailAddress", email, "displayName", displayName))
                        .post(product.getBaseUrl() + "/rest/api/2/user");
                // The creation answer is checked here because the group call then overwrites the
                // response variable, so the shared check after the switch sees only the group
                // answer.
                if (type == User.Type.ADMIN) {
                    assertCreated(response);
                    response = asAdmin(product)
                            .queryParam("groupname", JIRA_ADMINISTRATORS_GROUP)
                            .body(ImmutableMap.of("name", username))
                            .post(product.getBaseUrl() + "/rest/api/2/group/user");
                }
                break;
            // Confluence and Bitbucket do not act on the type: an ADMIN is created like an
            // ordinary user, yet the returned User still carries the requested type.
            case CONFLUENCE:
                response = asAdmin(product)
                        .body(ImmutableMap.of("userName", username, "fullName", displayName, "email", email, "password", username))
                        .post(product.getBaseUrl() + "/rest/api/admin/user");
                break;
            case BITBUCKET:
                // Bitbucket takes the details as query parameters rather than a JSON body; the
                // user joins the default group and no notification is sent.
                response = asAdmin(product)
                        .queryParam("name", username)
                        .queryParam("password", username)
                        .queryParam("displayName", displayName)
                        .queryParam("emailAddress", email)
                        .queryParam("addToDefaultGroup", true)
                        .queryParam("notify", false)
                        .post(product.getBaseUrl() + "/rest/api/1.0/admin/users");
                break;
            // Any other product constant fails here, before a request is sent.
            default:
                throw new IllegalArgumentException(product + " has no REST API for creating users");
        }
        assertCreated(response);
        // Reached only after the status check, so a failed creation never yields a User.
        return new User(username, username, product.getProductId(), type, username);
    }

    private static io.restassured.specification.RequestSpecification asAdmin(Product product) {
        return HttpRequest.basicAuthedRequest(product.getAdminUser(), product.getAdminPassword());
    }

    private static void assertCreated(Response response) {
        // REST Assured throws an AssertionError for any status of 300 or more, so answers such as
        // 200 or 201 pass.
        response.then().assertThat().statusCode(lessThan(300));
    }
}
