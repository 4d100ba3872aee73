package com.atlassian.bitbucket.rest.build;

import com.atlassian.bitbucket.build.BuildState;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Bitbucket REST build status of a commit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RestBuildStatus {

    /**
     * The test results of a build.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RestTestResults {
        private int successful;
        private int failed;
        private int skipped;

        public int getSuccessful() {
            return successful;
        }

        public int getFailed() {
            return failed;
        }

        public int getSkipped() {
            return skipped;
        }
    }

    private String key;
    private BuildState state;
    private String url;
    private String name;
    private String buildNumber;
    private String description;
    private Long duration;
    private String parent;
    private String ref;
    private RestTestResults testResults;

    public String getKey() {
        return key;
    }

    public BuildState getState() {
        return state;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getDescription() {
        return description;
    }

    public Long getDuration() {
        return duration;
    }

    public String getParent() {
        return parent;
    }

    public String getRef() {
        return ref;
    }

    public RestTestResults getTestResults() {
        return testResults;
    }
}
