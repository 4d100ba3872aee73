package com.atlassian.jira.testkit.client.model;

/**
 * Stand-in for the Jira test-kit feature flag: a dark feature key.
 */
public final class FeatureFlag {

    private final String featureKey;

    private FeatureFlag(String featureKey) {
        this.featureKey = featureKey;
    }

    public static FeatureFlag featureFlag(String featureKey) {
        return new FeatureFlag(featureKey);
    }

    public String featureKey() {
        return featureKey;
    }
}
