package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.client.model.FeatureFlag;

/**
 * Stand-in for the Jira test-kit control of site-wide dark features, through the test-kit backdoor.
 */
public class DarkFeaturesControl extends RestApiClient {

    public DarkFeaturesControl(EnvironmentData environment) {
        super(environment);
    }

    public void enableForSite(FeatureFlag featureFlag) {
        succeeded(request().put(url(BACKDOOR + "/darkFeatures/site/" + featureFlag.featureKey())));
    }

    public void disableForSite(FeatureFlag featureFlag) {
        succeeded(request().delete(url(BACKDOOR + "/darkFeatures/site/" + featureFlag.featureKey())));
    }

    public boolean isGlobalEnabled(FeatureFlag featureFlag) {
        return succeeded(request().get(url(BACKDOOR + "/darkFeatures/site/" + featureFlag.featureKey()))).as(Boolean.class);
    }
}
