package com.atlassian.confluence.api.model.link;

/**
 * Stand-in for the Confluence API kinds of link of an object; {@code WEB_UI} is the {@code _links.webui} path.
 */
public enum LinkType {
    WEB_UI("webui");

    private final String key;

    LinkType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
