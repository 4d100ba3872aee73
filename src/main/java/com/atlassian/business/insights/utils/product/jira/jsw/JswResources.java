package com.atlassian.business.insights.utils.product.jira.jsw;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.google.common.collect.ImmutableMap;

import io.restassured.path.json.JsonPath;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.RandomStringUtils;
import org.joda.time.DateTime;

import static com.atlassian.jira.testkit.client.RestApiClient.succeeded;

/**
 * Jira Software: Scrum projects, their stories, epics and sprints, and its custom fields, through Jira's REST and
 * Agile REST APIs as the Jira administrator. Sprints go on the board of the project this instance created last.
 */
public class JswResources {

    private static final String BASE_URL = Product.JIRA.getBaseUrl();
    private static final String SCRUM_TEMPLATE = "com.pyxis.greenhopper.jira:gh-scrum-template";
    private static final int SPRINT_WEEKS = 2;

    private final CoreResources coreResources;
    private String lastProjectKey;

    public JswResources(CoreResources coreResources) {
        this.coreResources = coreResources;
    }

    /**
     * Creates a Scrum software project, with its board and screens, and answers its key.
     */
    public String createSoftwareProject(String leadUsername) {
        String key = "SW" + RandomStringUtils.randomAlphabetic(6).toUpperCase();
        succeeded(CoreResources.adminAuthedRequest()
                .body(ImmutableMap.of("key", key, "name", "Software " + key, "lead", leadUsername,
                        "projectTypeKey", "software", "projectTemplateKey", SCRUM_TEMPLATE))
                .post(BASE_URL + "/rest/api/2/project"));
        lastProjectKey = key;
        return key;
    }

    public IssueCreateResponse createStory(String projectKey, String assigneeUsername) {
        return coreResources.issues().createIssue(projectKey, "Story " + RandomStringUtils.randomAlphabetic(10), null,
                assigneeUsername, null, "Story");
    }

    /**
     * Creates an epic whose summary and Epic Name are the given name.
     */
    public IssueCreateResponse createEpic(String projectKey, String assigneeUsername, String epicName) {
        Map<String, Object> fields = ImmutableMap.of(
                "project", ImmutableMap.of("key", projectKey),
                "issuetype", ImmutableMap.of("name", "Epic"),
                "summary", epicName,
                "assignee", ImmutableMap.of("name", assigneeUsername),
                fieldId("Epic Name"), epicName);
        return coreResources.issues().createIssue(fields);
    }

    /**
     * Creates a sprint on the board of the last created project, starting now and lasting two weeks.
     */
    public Sprint createSprint(String name) {
        long boardId = succeeded(CoreResources.adminAuthedRequest().queryParam("projectKeyOrId", lastProjectKey)
                .get(BASE_URL + "/rest/agile/1.0/board")).jsonPath().getLong("values[0].id");
        DateTime start = DateTime.now();
        JsonPath sprint = succeeded(CoreResources.adminAuthedRequest()
                .body(ImmutableMap.of("name", name, "originBoardId", boardId, "startDate", start.toString(),
                        "endDate", start.plusWeeks(SPRINT_WEEKS).toString()))
                .post(BASE_URL + "/rest/agile/1.0/sprint")).jsonPath();
        return new Sprint(sprint.getLong("id"), sprint.getString("name"), DateTime.parse(sprint.getString("startDate")),
                DateTime.parse(sprint.getString("endDate")));
    }

    /**
     * The first field whose name starts with the prefix, e.g. "Epic Colo" for Epic Colour or Epic Color.
     */
    public Optional<CustomFieldResponse> getCustomFieldResponse(String namePrefix) {
        return coreResources.customFields().getCustomField(namePrefix);
    }

    /**
     * Sets the field whose name starts with the prefix to the value, as Jira's REST API takes it.
     */
    public void setCustomFieldValue(String issueKey, String fieldNamePrefix, Object value) {
        succeeded(CoreResources.adminAuthedRequest()
                .body(ImmutableMap.of("fields", ImmutableMap.of(fieldId(fieldNamePrefix), value)))
                .put(BASE_URL + "/rest/api/2/issue/" + issueKey));
    }

    private String fieldId(String namePrefix) {
        return getCustomFieldResponse(namePrefix)
                .orElseThrow(() -> new IllegalArgumentException("No field named " + namePrefix + "…")).id;
    }
}
