package com.atlassian.confluence.test.rpc.api;

import com.atlassian.business.insights.utils.HttpRequest;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.people.KnownUser;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.RestJson;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.JsonNode;

import io.restassured.specification.RequestSpecification;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Confluence test RPC session: Confluence's JSON-RPC remote API
 * ({@code /rpc/json-rpc/confluenceservice-v2}) as one user, with a few REST reads the remote API lacks. Flushing the
 * index goes to the func-test RPC service of the Confluence under test.
 */
public class ConfluenceRpcSession {

    private static final String REMOTE_API = "/rpc/json-rpc/confluenceservice-v2/";
    private static final String FUNCTEST_API = "/rpc/json-rpc/functest-v2/";

    private final String baseUrl;
    private final String username;
    private final String password;

    public ConfluenceRpcSession(String baseUrl, String username, String password) {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
    }

    /**
     * Confluence's own state.
     */
    public final class SystemComponent {

        /**
         * Indexes everything queued for indexing, so that searches see it.
         */
        public void flushIndexQueue() {
            post(FUNCTEST_API + "flushIndexQueue", List.of());
        }
    }

    /**
     * Confluence's users.
     */
    public final class UserComponent {

        /**
         * The user of that name, with the key the server gave it.
         */
        public KnownUser getUser(String name) {
            JsonNode user = RestJson.read(request().queryParam("username", name).get(baseUrl + "/rest/api/user"));
            return new KnownUser(new UserKey(user.path("userKey").asText()), user.path("username").asText(),
                    user.path("displayName").asText());
        }

        public void removeUser(String name) {
            call("removeUser", name);
        }

        /**
         * Creates the user with its name, display name, e-mail and password; the server gives it its key.
         */
        public void createUser(UserWithDetails user) {
            call("addUser", Map.of("name", user.getUsername(), "fullname", user.getDisplayName(), "email", user.getEmail()),
                    user.getPassword());
        }
    }

    public SystemComponent getSystemComponent() {
        return new SystemComponent();
    }

    public UserComponent getUserComponent() {
        return new UserComponent();
    }

    /**
     * Creates the user's personal space, {@code ~<username>}.
     */
    public Space createPersonalSpace(UserWithDetails owner) {
        call("addPersonalSpace", Map.of("name", owner.getDisplayName()), owner.getUsername());
        return RestJson.space(RestJson.read(request().queryParam("expand", "homepage")
                .get(baseUrl + "/rest/api/space/~" + owner.getUsername())));
    }

    public void archiveSpace(Space space) {
        call("setSpaceStatus", space.getKey(), "ARCHIVED");
    }

    /**
     * Calls a method of the remote API with the given parameters and answers its result.
     */
    public JsonNode call(String method, Object... parameters) {
        return post(REMOTE_API + method, List.of(parameters));
    }

    private JsonNode post(String path, List<Object> parameters) {
        JsonNode answer = RestJson.read(request().body(parameters).post(baseUrl + path));
        if (answer.has("error")) {
            throw new AssertionError("Confluence refused " + path + ": " + answer.get("error"));
        }
        return answer;
    }

    private RequestSpecification request() {
        return HttpRequest.basicAuthedRequest(username, password);
    }
}
