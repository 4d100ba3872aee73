package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.content.id.ContentId;

/**
 * Stand-in for the Confluence API container of content: the space of a page or blog post, or the page or blog post
 * that a comment is on.
 */
public interface Container {

    ContentId getId();
}
