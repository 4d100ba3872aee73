package com.atlassian.confluence.test.rest.api;

import com.atlassian.business.insights.utils.HttpRequest;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Label;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.api.model.longtasks.LongTaskSubmission;
import com.atlassian.confluence.api.model.pagination.PageResponse;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SpaceSearchResult;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcSession;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.fasterxml.jackson.databind.JsonNode;

import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.joda.time.DateTime;

/**
 * Stand-in for the Confluence test REST session: Confluence's REST API ({@code /rest/api}) as one user.
 */
public class ConfluenceRestSession {

    private static final String CONTENT_EXPANSIONS = "space,version,ancestors,container,history,history.lastUpdated";

    private final String baseUrl;
    private final String username;
    private final String password;

    ConfluenceRestSession(String baseUrl, String username, String password) {
        this.baseUrl = baseUrl;
        this.username = username;
        this.password = password;
    }

    public ContentService contentService() {
        return new RestContentService();
    }

    public SpaceService spaceService() {
        return new SpaceService();
    }

    public ContentLabelService contentLabelService() {
        return new ContentLabelService();
    }

    public LongTaskService longTask() {
        return new LongTaskService();
    }

    public CqlSearchService cqlSearchService() {
        return new CqlSearchService();
    }

    public UserService users() {
        return new UserService();
    }

    private RequestSpecification request() {
        return HttpRequest.basicAuthedRequest(username, password);
    }

    private String url(String path) {
        return baseUrl + "/rest/api" + path;
    }

    private static <T> List<T> results(JsonNode json, Function<JsonNode, T> mapping) {
        return StreamSupport.stream(json.path("results").spliterator(), false).map(mapping).collect(Collectors.toList());
    }

    private static String expand(Expansion... expansions) {
        return Arrays.stream(expansions).map(Expansion::toString).collect(Collectors.joining(","));
    }

    private final class RestContentService implements ContentService {

        @Override
        public Content create(Content content) {
            return RestJson.content(RestJson.read(request().queryParam("expand", CONTENT_EXPANSIONS).body(RestJson.json(content))
                    .post(url("/content"))));
        }

        @Override
        public Content update(Content content) {
            return RestJson.content(RestJson.read(request().queryParam("expand", CONTENT_EXPANSIONS).body(RestJson.json(content))
                    .put(url("/content/" + content.getId()))));
        }

        @Override
        public void delete(Content content) {
            RestJson.read(request().delete(url("/content/" + content.getId())));
        }

        @Override
        public ContentFinder find(Expansion... expansions) {
            return new ContentFinder() {
                private ContentId id;
                private Space space;

                @Override
                public ContentFinder withId(ContentId contentId) {
                    this.id = contentId;
                    return this;
                }

                @Override
                public ContentFinder withSpace(Space inSpace) {
                    this.space = inSpace;
                    return this;
                }

                @Override
                public Content fetchOrNull() {
                    RequestSpecification find = request().queryParam("expand", expand(expansions));
                    if (id != null) {
                        Response response = find.get(url("/content/" + id));
                        return response.statusCode() == 404 ? null : RestJson.content(RestJson.read(response));
                    }
                    List<Content> pages = results(RestJson.read(find.queryParam("spaceKey", space.getKey()).queryParam("type", "page")
                            .queryParam("limit", 1).get(url("/content"))), RestJson::content);
                    return pages.isEmpty() ? null : pages.get(0);
                }
            };
        }
    }

    /**
     * Creates, lists and deletes spaces.
     */
    public final class SpaceService {

        /**
         * Lists spaces, current and archived.
         */
        public SpaceFinder find() {
            return new SpaceFinder();
        }

        /**
         * Starts deleting the space.
         */
        public LongTaskSubmission delete(Space space) {
            return new LongTaskSubmission(new LongTaskId(RestJson.read(request().delete(url("/space/" + space.getKey()))).path("id").asText()));
        }

        /**
         * Creates a space owned by this session's user; a private one is visible to that user only.
         */
        public Space create(Space space, boolean isPrivate) {
            Map<String, Object> body = Map.of("key", space.getKey(), "name", space.getName(),
                    "description", Map.of("plain", Map.of("value", space.getDescription().getValue(), "representation", "plain")));
            return RestJson.space(RestJson.read(request().queryParam("expand", "homepage").body(body)
                    .post(url(isPrivate ? "/space/_private" : "/space"))));
        }
    }

    /**
     * Lists spaces.
     */
    public final class SpaceFinder {

        /**
         * Unlike Confluence's space finder, whose page holds at most the requested limit, this
         * stub asks once for current and once for archived spaces with the same start and limit
         * and joins both lists, so a page can hold up to twice the limit.
         */
        public PageResponse<Space> fetchMany(SimplePageRequest pageRequest) {
            List<Space> spaces = new ArrayList<>();
            for (String status : List.of("current", "archived")) {
                spaces.addAll(results(RestJson.read(request().queryParam("status", status).queryParam("start", pageRequest.getStart())
                        .queryParam("limit", pageRequest.getLimit()).get(url("/space"))), RestJson::space));
            }
            return new PageResponse<>(spaces);
        }
    }

    /**
     * Reads and adds the labels of content.
     */
    public final class ContentLabelService {

        public PageResponse<Label> getLabels(ContentId contentId, Collection<String> prefixes, SimplePageRequest pageRequest) {
            RequestSpecification labels = request().queryParam("start", pageRequest.getStart()).queryParam("limit", pageRequest.getLimit());
            prefixes.forEach(prefix -> labels.queryParam("prefix", prefix));
            return new PageResponse<>(results(RestJson.read(labels.get(url("/content/" + contentId + "/label"))), ConfluenceRestSession::label));
        }

        public PageResponse<Label> addLabels(ContentId contentId, Iterable<Label> labels) {
            List<Map<String, String>> body = StreamSupport.stream(labels.spliterator(), false)
                    .map(label -> Map.of("prefix", label.getPrefix(), "name", label.getLabel()))
                    .collect(Collectors.toList());
            return new PageResponse<>(results(RestJson.read(request().body(body).post(url("/content/" + contentId + "/label"))),
                    ConfluenceRestSession::label));
        }
    }

    /**
     * Follows long-running tasks.
     */
    public final class LongTaskService {

        /**
         * Polls the task until it has finished; fails with the message when it fails or takes longer than the timeout.
         */
        public void waitForLongTaskResult(LongTaskId id, String failMessage, Duration timeout, Duration pollInterval) {
            long deadline = System.currentTimeMillis() + timeout.toMillis();
            while (System.currentTimeMillis() < deadline) {
                JsonNode task = RestJson.read(request().get(url("/longtask/" + id)));
                if (task.path("percentageComplete").asInt() >= 100) {
                    if (!task.path("successful").asBoolean(true)) {
                        throw new AssertionError(failMessage + " " + task);
                    }
                    return;
                }
                try {
                    Thread.sleep(pollInterval.toMillis());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError(failMessage, e);
                }
            }
            throw new AssertionError(failMessage + " (timed out after " + timeout + ")");
        }
    }

    /**
     * Searches with CQL.
     */
    public final class CqlSearchService {

        /**
         * Finds spaces; the CQL may come URL-encoded with {@code +} for spaces.
         */
        public PageResponse<SpaceSearchResult> search(String cql, SearchOptions options, SimplePageRequest pageRequest,
                                                      Expansion... expansions) {
            JsonNode found = RestJson.read(request().queryParam("cql", cql.replace('+', ' '))
                    .queryParam("includeArchivedSpaces", options.isIncludeArchivedSpaces())
                    .queryParam("start", pageRequest.getStart()).queryParam("limit", pageRequest.getLimit())
                    .queryParam("expand", expand(expansions))
                    .get(url("/search")));
            return new PageResponse<>(results(found, result -> new SpaceSearchResult(RestJson.text(result, "url"),
                    result.hasNonNull("lastModified") ? DateTime.parse(result.get("lastModified").asText()) : null)));
        }
    }

    /**
     * Lists users with their details, through Confluence's remote API, which is the one that gives e-mails.
     */
    public final class UserService {

        /**
         * The active users whose name matches the restriction, by name, from {@code start}, at most {@code limit}.
         */
        public List<UserWithDetails> searchUsers(PropertyRestriction restriction, int start, int limit) {
            ConfluenceRpcSession rpc = new ConfluenceRpcSession(baseUrl, username, password);
            List<String> usernames = new ArrayList<>();
            rpc.call("getActiveUsers", true).forEach(user -> usernames.add(user.asText()));
            return usernames.stream()
                    .filter(name -> restriction.getMatchMode() == PropertyRestriction.MatchMode.STARTS_WITH
                            ? name.startsWith(restriction.getValue()) : name.contains(restriction.getValue()))
                    .sorted()
                    .skip(start)
                    .limit(limit)
                    .map(name -> {
                        JsonNode user = rpc.call("getUser", name);
                        return new UserWithDetails(null, RestJson.text(user, "name"), RestJson.text(user, "fullname"), null,
                                RestJson.text(user, "email"), null);
                    })
                    .collect(Collectors.toList());
        }
    }

    private static Label label(JsonNode json) {
        return Label.builder(RestJson.text(json, "name")).build();
    }
}
