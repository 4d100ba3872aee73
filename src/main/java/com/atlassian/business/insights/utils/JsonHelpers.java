/*
 * Turns maps into JSON text using one shared Jackson mapper in its default configuration.
 */
package com.atlassian.business.insights.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.Map;

/**
 * JSON conversions for request bodies.
 */
public final class JsonHelpers {

    /**
     * Shared across calls; Jackson's ObjectMapper may be used from several threads once it is
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelpers() {
    }

    /**
     * Serializes a map as a JSON object.
     */
    public static String mapToJsonString(Map<String, ?> map) {
        try {
            return MAPPER.writeValueAsString(map);
        } catch (JsonProcessingException e) {
            // Rewrapped as unchecked so callers need not declare an exception.
            throw new UncheckedIOException(e);
        }
    }
}
