package com.atlassian.bitbucket.rest.build;

import com.atlassian.bitbucket.build.status.RepositoryBuildStatusSetRequest;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Bitbucket REST body that sets a build status; the repository and commit go in the URL.
 */
public final class RestBuildStatusSetRequest {

    private final Map<String, Object> body = new LinkedHashMap<>();

    public RestBuildStatusSetRequest(RepositoryBuildStatusSetRequest request) {
        body.put("key", request.getKey());
        body.put("state", request.getState().name());
        body.put("url", request.getUrl());
        body.put("buildNumber", request.getBuildNumber());
        body.put("description", request.getDescription());
        body.put("duration", request.getDuration());
        body.put("name", request.getName());
        body.put("parent", request.getParent());
        body.put("ref", request.getRef());
        if (request.getTestResults() != null) {
            body.put("testResults", Map.of("successful", request.getTestResults().getSuccessful(),
                    "failed", request.getTestResults().getFailed(), "skipped", request.getTestResults().getSkipped()));
        }
    }

    @JsonValue
    Map<String, Object> body() {
        return body;
    }
}
