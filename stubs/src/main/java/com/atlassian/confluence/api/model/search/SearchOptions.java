package com.atlassian.confluence.api.model.search;

/**
 * Stand-in for the Confluence API search options.
 */
public final class SearchOptions {

    private final boolean includeArchivedSpaces;

    private SearchOptions(boolean includeArchivedSpaces) {
        this.includeArchivedSpaces = includeArchivedSpaces;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isIncludeArchivedSpaces() {
        return includeArchivedSpaces;
    }

    /**
     * Builds search options.
     */
    public static final class Builder {
        private boolean includeArchivedSpaces;

        public Builder includeArchivedSpaces(boolean includeArchivedSpaces) {
            this.includeArchivedSpaces = includeArchivedSpaces;
            return this;
        }

        public SearchOptions build() {
            return new SearchOptions(includeArchivedSpaces);
        }
    }
}
