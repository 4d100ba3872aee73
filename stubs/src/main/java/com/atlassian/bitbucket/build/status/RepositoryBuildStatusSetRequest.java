package com.atlassian.bitbucket.build.status;

import com.atlassian.bitbucket.build.BuildState;
import com.atlassian.bitbucket.dmz.build.status.SimpleTestResults;
import com.atlassian.bitbucket.repository.Repository;

/**
 * Stand-in for the Bitbucket request to set the build status of a commit of a repository.
 */
public final class RepositoryBuildStatusSetRequest {

    private final Repository repository;
    private final String commitId;
    private final String key;
    private final String buildNumber;
    private final String description;
    private final Long duration;
    private final String name;
    private final String parent;
    private final String ref;
    private final BuildState state;
    private final SimpleTestResults testResults;
    private final String url;

    private RepositoryBuildStatusSetRequest(Builder builder) {
        this.repository = builder.repository;
        this.commitId = builder.commitId;
        this.key = builder.key;
        this.buildNumber = builder.buildNumber;
        this.description = builder.description;
        this.duration = builder.duration;
        this.name = builder.name;
        this.parent = builder.parent;
        this.ref = builder.ref;
        this.state = builder.state;
        this.testResults = builder.testResults;
        this.url = builder.url;
    }

    public Repository getRepository() {
        return repository;
    }

    public String getCommitId() {
        return commitId;
    }

    public String getKey() {
        return key;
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

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public String getRef() {
        return ref;
    }

    public BuildState getState() {
        return state;
    }

    public SimpleTestResults getTestResults() {
        return testResults;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Builds the request.
     */
    public static final class Builder {
        private final Repository repository;
        private final String commitId;
        private final String key;
        private String buildNumber;
        private String description;
        private Long duration;
        private String name;
        private String parent;
        private String ref;
        private BuildState state;
        private SimpleTestResults testResults;
        private String url;

        public Builder(Repository repository, String commitId, String key) {
            this.repository = repository;
            this.commitId = commitId;
            this.key = key;
        }

        public Builder buildNumber(String buildNumber) {
            this.buildNumber = buildNumber;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder parent(String parent) {
            this.parent = parent;
            return this;
        }

        public Builder ref(String ref) {
            this.ref = ref;
            return this;
        }

        public Builder state(BuildState state) {
            this.state = state;
            return this;
        }

        public Builder testResults(SimpleTestResults testResults) {
            this.testResults = testResults;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public RepositoryBuildStatusSetRequest build() {
            return new RepositoryBuildStatusSetRequest(this);
        }
    }
}
