package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Confluence API content: a page, blog post or comment.
 */
public final class Content implements Container {

    private final ContentId id;
    private final ContentType type;
    private final ContentStatus status;
    private final String title;
    private final Space space;
    private final History history;
    private final Version version;
    private final List<Content> ancestors;
    private final Container container;
    private final Map<ContentRepresentation, ContentBody> body;
    private final Map<LinkType, Link> links;

    private Content(ContentBuilder builder) {
        this.id = builder.id;
        this.type = builder.type;
        this.status = builder.status;
        this.title = builder.title;
        this.space = builder.space;
        this.history = builder.history;
        this.version = builder.version;
        this.ancestors = new ArrayList<>(builder.ancestors);
        this.container = builder.container;
        this.body = builder.body;
        this.links = builder.links;
    }

    public static ContentBuilder builder() {
        return new ContentBuilder();
    }

    /**
     * A builder holding every field of the source.
     */
    public static ContentBuilder builder(Content source) {
        ContentBuilder builder = new ContentBuilder();
        builder.id = source.id;
        builder.type = source.type;
        builder.status = source.status;
        builder.title = source.title;
        builder.space = source.space;
        builder.history = source.history;
        builder.version = source.version;
        builder.ancestors = source.ancestors;
        builder.container = source.container;
        builder.body = source.body;
        builder.links = source.links;
        return builder;
    }

    @Override
    public ContentId getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public ContentStatus getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public Space getSpace() {
        return space;
    }

    public History getHistory() {
        return history;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * The ancestors, root first; a list of its own that callers may change.
     */
    public List<Content> getAncestors() {
        return ancestors;
    }

    public Container getContainer() {
        return container;
    }

    public Map<ContentRepresentation, ContentBody> getBody() {
        return body;
    }

    public Map<LinkType, Link> getLinks() {
        return links;
    }

    /**
     * Builds content.
     */
    public static final class ContentBuilder {
        private ContentId id;
        private ContentType type;
        private ContentStatus status;
        private String title;
        private Space space;
        private History history;
        private Version version;
        private List<Content> ancestors = new ArrayList<>();
        private Container container;
        private Map<ContentRepresentation, ContentBody> body = new EnumMap<>(ContentRepresentation.class);
        private Map<LinkType, Link> links = new EnumMap<>(LinkType.class);

        public ContentBuilder id(ContentId id) {
            this.id = id;
            return this;
        }

        public ContentBuilder type(ContentType type) {
            this.type = type;
            return this;
        }

        public ContentBuilder status(ContentStatus status) {
            this.status = status;
            return this;
        }

        public ContentBuilder title(String title) {
            this.title = title;
            return this;
        }

        public ContentBuilder space(Space space) {
            this.space = space;
            return this;
        }

        public ContentBuilder history(History history) {
            this.history = history;
            return this;
        }

        public ContentBuilder version(Version version) {
            this.version = version;
            return this;
        }

        /**
         * The ancestors, root first.
         */
        public ContentBuilder ancestors(List<Content> ancestors) {
            this.ancestors = ancestors;
            return this;
        }

        /**
         * The direct parent: a page's parent page, or a comment's parent comment.
         */
        public ContentBuilder parent(Content parent) {
            this.ancestors = List.of(parent);
            return this;
        }

        public ContentBuilder container(Container container) {
            this.container = container;
            return this;
        }

        public ContentBuilder body(ContentBody body) {
            return body(Map.of(body.getRepresentation(), body));
        }

        public ContentBuilder body(String value, ContentRepresentation representation) {
            return body(ContentBody.contentBodyBuilder().representation(representation).value(value).build());
        }

        public ContentBuilder body(Map<ContentRepresentation, ContentBody> body) {
            this.body = body;
            return this;
        }

        public ContentBuilder links(Map<LinkType, Link> links) {
            this.links = links;
            return this;
        }

        public Content build() {
            return new Content(this);
        }
    }
}
