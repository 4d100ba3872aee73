package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;

/**
 * Stand-in for the Confluence API content service: creates, changes, deletes and finds pages, blog posts and comments.
 */
public interface ContentService {

    Content create(Content content);

    Content update(Content content);

    void delete(Content content);

    ContentFinder find(Expansion... expansions);

    /**
     * Finds one piece of content, by id or as the first page of a space.
     */
    interface ContentFinder {

        ContentFinder withId(ContentId id);

        ContentFinder withSpace(Space space);

        /**
         * The content found, or null when there is none.
         */
        Content fetchOrNull();
    }
}
