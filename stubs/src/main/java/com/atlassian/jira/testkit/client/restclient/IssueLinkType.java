package com.atlassian.jira.testkit.client.restclient;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Stand-in for the Jira test-kit REST bean of an issue link type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IssueLinkType {

    public String name;
}
