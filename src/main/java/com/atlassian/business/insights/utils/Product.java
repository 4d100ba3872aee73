package com.atlassian.business.insights.utils;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The products the Data Pipeline plugin runs in, with where each runs and which schema versions it serves.
 * The base URL of a product can be pointed elsewhere with the system property {@code baseurl.<productId>}.
 */
public enum Product {
    REFAPP("refapp", 5990, ImmutableMap.of(2, false, 1, true), 2),
    JIRA("jira", 2990, ImmutableMap.of(2, false, 1, true), 2),
    CONFLUENCE("confluence", 1990, ImmutableMap.of(1, false), 1),
    BITBUCKET("bitbucket", 7990, ImmutableMap.of(1, false), 1);

    private static final String ADMIN = "admin";

    private final String productId;
    private final int defaultPort;
    private final Map<Integer, Boolean> supportedSchemaVersions;
    private final int defaultSchemaVersion;

    Product(String productId, int defaultPort, Map<Integer, Boolean> supportedSchemaVersions, int defaultSchemaVersion) {
        this.productId = productId;
        this.defaultPort = defaultPort;
        this.supportedSchemaVersions = supportedSchemaVersions;
        this.defaultSchemaVersion = defaultSchemaVersion;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The product's base URL, with its context path and no trailing slash.
     */
    public String getBaseUrl() {
        return System.getProperty("baseurl." + productId, "http://localhost:" + defaultPort + "/" + productId);
    }

    public String getAdminUser() {
        return ADMIN;
    }

    public String getAdminPassword() {
        return ADMIN;
    }

    public int getDefaultSchemaVersion() {
        return defaultSchemaVersion;
    }

    /**
     * The schema versions the product serves, in the order it lists them, each mapped to whether it is deprecated.
     */
    public Map<Integer, Boolean> getSupportedSchemaVersions() {
        return supportedSchemaVersions;
    }
}
