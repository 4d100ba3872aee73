package com.atlassian.jira.testkit.client.restclient;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Jira test-kit REST bean of an issue; only its id, key and change log are read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Issue {

    /**
     * What {@code GET /rest/api/2/issue} may expand.
     */
    public enum Expand {
        changelog
    }

    public String id;
    public String key;
    public ChangeLog changelog;
}
