package com.atlassian.bitbucket.test.rest.comment;

import net.sf.json.JSONObject;

/**
 * Stand-in for the Bitbucket functional-test utilities of comment bodies.
 */
public final class RestCommentUtils {

    private RestCommentUtils() {
    }

    /**
     * A new comment body {@code {"text": text}}, to which more properties can be added.
     */
    public static JSONObject createBody(String text) {
        JSONObject body = new JSONObject();
        body.put("text", text);
        return body;
    }
}
