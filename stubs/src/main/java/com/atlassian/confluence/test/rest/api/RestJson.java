package com.atlassian.confluence.test.rest.api;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.History;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceType;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.people.KnownUser;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.sal.api.user.UserKey;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.restassured.response.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Stand-in: maps Confluence REST JSON to the Confluence API model and content back to request JSON.
 */
public final class RestJson {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private RestJson() {
    }

    /**
     * The JSON of a successful answer; an empty answer is an empty object.
     */
    public static JsonNode read(Response response) {
        if (response.statusCode() >= 300) {
            throw new AssertionError("Confluence answered " + response.statusCode() + ": " + response.asString());
        }
        try {
            return response.asString().isEmpty() ? MAPPER.createObjectNode() : MAPPER.readTree(response.asString());
        } catch (IOException e) {
            throw new AssertionError("Confluence answered no JSON: " + response.asString(), e);
        }
    }

    public static Content content(JsonNode json) {
        if (!isObject(json)) {
            return null;
        }
        Content.ContentBuilder builder = Content.builder().id(ContentId.of(json.path("id").asLong())).title(text(json, "title"));
        if (json.hasNonNull("type")) {
            builder.type(ContentType.of(json.get("type").asText()));
        }
        if (json.hasNonNull("status")) {
            builder.status(ContentStatus.of(json.get("status").asText()));
        }
        // a comment is on a page or blog post; a page or blog post is in its space
        JsonNode container = json.get("container");
        builder.space(space(json.get("space"))).version(version(json.get("version")))
                .container("comment".equals(text(json, "type")) ? content(container) : space(container));
        JsonNode history = json.get("history");
        if (isObject(history)) {
            builder.history(new History(person(history.get("createdBy")), date(history.get("createdDate")),
                    version(history.get("lastUpdated"))));
        }
        List<Content> ancestors = new ArrayList<>();
        json.path("ancestors").forEach(ancestor -> ancestors.add(content(ancestor)));
        builder.ancestors(ancestors);
        Map<ContentRepresentation, ContentBody> body = new EnumMap<>(ContentRepresentation.class);
        json.path("body").fields().forEachRemaining(entry -> {
            ContentRepresentation representation = ContentRepresentation.of(entry.getKey());
            if (representation != null && isObject(entry.getValue())) {
                body.put(representation, ContentBody.contentBodyBuilder().representation(representation)
                        .value(text(entry.getValue(), "value")).build());
            }
        });
        Map<LinkType, Link> links = new EnumMap<>(LinkType.class);
        for (LinkType linkType : LinkType.values()) {
            if (json.path("_links").hasNonNull(linkType.getKey())) {
                links.put(linkType, new Link(json.path("_links").get(linkType.getKey()).asText()));
            }
        }
        return builder.body(body).links(links).build();
    }

    /**
     * A space; its homepage is the expanded {@code homepage}, or only the id in {@code _expandable.homepage}.
     */
    public static Space space(JsonNode json) {
        if (!isObject(json)) {
            return null;
        }
        Space.SpaceBuilder builder = Space.builder().id(ContentId.of(json.path("id").asLong())).key(text(json, "key"))
                .name(text(json, "name"));
        if (json.hasNonNull("type")) {
            builder.type(new SpaceType(json.get("type").asText()));
        }
        if (isObject(json.get("homepage"))) {
            builder.homepage(content(json.get("homepage")));
        } else if (json.path("_expandable").hasNonNull("homepage")) {
            String homepage = json.path("_expandable").get("homepage").asText();
            builder.homepage(Content.builder().id(ContentId.of(Long.parseLong(homepage.substring(homepage.lastIndexOf('/') + 1))))
                    .build());
        }
        return builder.build();
    }

    static Version version(JsonNode json) {
        if (!isObject(json)) {
            return null;
        }
        return Version.builder().number(json.path("number").asInt()).message(text(json, "message"))
                .by(person(json.get("by"))).when(date(json.get("when"))).build();
    }

    static Person person(JsonNode json) {
        if (!isObject(json)) {
            return null;
        }
        String userKey = text(json, "userKey");
        return new KnownUser(userKey == null ? null : new UserKey(userKey), text(json, "username"), text(json, "displayName"));
    }

    /**
     * The request JSON of content to create or update; a page's or comment's direct parent is its only ancestor.
     */
    static Map<String, Object> json(Content content) {
        Map<String, Object> json = new LinkedHashMap<>();
        if (content.getId() != null) {
            json.put("id", content.getId().toString());
        }
        json.put("type", content.getType().getType());
        putIfNotNull(json, "title", content.getTitle());
        if (content.getStatus() != null) {
            json.put("status", content.getStatus().getValue());
        }
        if (content.getSpace() != null) {
            json.put("space", Map.of("key", content.getSpace().getKey()));
        }
        // blog posts have no parents
        if (!content.getAncestors().isEmpty() && content.getType() != ContentType.BLOG_POST) {
            Content parent = content.getAncestors().get(content.getAncestors().size() - 1);
            json.put("ancestors", List.of(Map.of("id", parent.getId().toString())));
        }
        if (content.getContainer() instanceof Space space) {
            json.put("container", Map.of("key", space.getKey(), "type", space.getType().getType()));
        } else if (content.getContainer() instanceof Content parent) {
            json.put("container", Map.of("id", parent.getId().toString(), "type", parent.getType().getType()));
        }
        Map<String, Object> body = new HashMap<>();
        content.getBody().forEach((representation, value) -> body.put(representation.getRepresentation(),
                Map.of("value", value.getValue(), "representation", representation.getRepresentation())));
        json.put("body", body);
        if (content.getVersion() != null) {
            Map<String, Object> version = new HashMap<>();
            version.put("number", content.getVersion().getNumber());
            putIfNotNull(version, "message", content.getVersion().getMessage());
            json.put("version", version);
        }
        return json;
    }

    static DateTime date(JsonNode json) {
        return json == null || json.isNull() ? null : DateTime.parse(json.asText());
    }

    static String text(JsonNode json, String field) {
        return json.hasNonNull(field) ? json.get(field).asText() : null;
    }

    private static boolean isObject(JsonNode json) {
        return json != null && json.isObject();
    }

    private static void putIfNotNull(Map<String, Object> json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
