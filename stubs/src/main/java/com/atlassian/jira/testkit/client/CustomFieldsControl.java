package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Optional;

/**
 * Stand-in for the Jira test-kit control of custom fields. Fields are created through Jira's REST API, options
 * through the test-kit backdoor.
 */
public class CustomFieldsControl extends RestApiClient {

    public CustomFieldsControl(EnvironmentData environment) {
        super(environment);
    }

    /**
     * Creates a custom field and answers its id, {@code customfield_<n>}.
     */
    public String createCustomField(String name, String description, String typeKey, String searcherKey) {
        return succeeded(request()
                .body(ImmutableMap.of("name", name, "description", description, "type", typeKey, "searcherKey", searcherKey))
                .post(url("/rest/api/2/field")))
                .jsonPath().getString("id");
    }

    /**
     * The first field whose name starts with the prefix, e.g. "Epic Colo" for Epic Colour or Epic Color.
     */
    public Optional<CustomFieldResponse> getCustomField(String namePrefix) {
        return Arrays.stream(succeeded(request().get(url("/rest/api/2/field"))).as(CustomFieldResponse[].class))
                .filter(field -> field.getName() != null && field.getName().startsWith(namePrefix))
                .findFirst();
    }

    public void addOption(String customFieldId, String optionValue) {
        succeeded(request().body(ImmutableMap.of("value", optionValue))
                .post(url(BACKDOOR + "/customFields/" + customFieldId + "/option")));
    }
}
