package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.Reference;
import com.atlassian.confluence.api.model.content.id.ContentId;

/**
 * Stand-in for the Confluence API space.
 */
public final class Space implements Container {

    private final ContentId id;
    private final String key;
    private final String name;
    private final ContentBody description;
    private final SpaceType type;
    private final Reference<Content> homepageRef;

    private Space(SpaceBuilder builder) {
        this.id = builder.id;
        this.key = builder.key;
        this.name = builder.name;
        this.description = builder.description;
        this.type = builder.type;
        this.homepageRef = builder.homepageRef;
    }

    public static SpaceBuilder builder() {
        return new SpaceBuilder();
    }

    @Override
    public ContentId getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public ContentBody getDescription() {
        return description;
    }

    public SpaceType getType() {
        return type;
    }

    public Reference<Content> getHomepageRef() {
        return homepageRef;
    }

    /**
     * Builds a space.
     */
    public static final class SpaceBuilder {
        private ContentId id;
        private String key;
        private String name;
        private ContentBody description;
        private SpaceType type;
        /**
         * Unset, the homepage reference is absent, so existsAndExpanded() gives false; unlike
         * Confluence, this stub has no collapsed reference that exists without being expanded.
         */
        private Reference<Content> homepageRef = new Reference<>(null);

        public SpaceBuilder id(ContentId id) {
            this.id = id;
            return this;
        }

        public SpaceBuilder key(String key) {
            this.key = key;
            return this;
        }

        public SpaceBuilder name(String name) {
            this.name = name;
            return this;
        }

        public SpaceBuilder description(ContentRepresentation representation, String value) {
            this.description = ContentBody.contentBodyBuilder().representation(representation).value(value).build();
            return this;
        }

        public SpaceBuilder type(SpaceType type) {
            this.type = type;
            return this;
        }

        public SpaceBuilder homepage(Content homepage) {
            this.homepageRef = new Reference<>(homepage);
            return this;
        }

        public Space build() {
            return new Space(this);
        }
    }
}
