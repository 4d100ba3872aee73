package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.beans.Screen;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Jira test-kit control of field screens, through Jira's REST API.
 */
public class ScreensControl extends RestApiClient {

    public ScreensControl(EnvironmentData environment) {
        super(environment);
    }

    public List<Screen> getAllScreens() {
        return Arrays.asList(succeeded(request().get(url("/rest/api/2/screens"))).as(Screen[].class));
    }

    /**
     * Adds the field of that name to the first tab of the screen of that name.
     */
    public void addFieldToScreen(String screenName, String fieldName) {
        long screenId = getAllScreens().stream().filter(screen -> screenName.equals(screen.name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No screen " + screenName)).id;
        String fieldId = new CustomFieldsControl(environment).getCustomField(fieldName)
                .orElseThrow(() -> new IllegalArgumentException("No field " + fieldName)).id;
        long tabId = succeeded(request().get(url("/rest/api/2/screens/" + screenId + "/tabs"))).jsonPath().getLong("[0].id");
        succeeded(request().body(ImmutableMap.of("fieldId", fieldId))
                .post(url("/rest/api/2/screens/" + screenId + "/tabs/" + tabId + "/fields")));
    }
}
