/*
 * Drives a Jira instance as its administrator for the ITs: static methods build REST Assured
 * requests against Jira's REST API and the test-kit backdoor, and instance getters hand out
 * test-kit control objects that all share one EnvironmentData. Four clients are static and shared
 * by every instance, while each instance builds its own other controls. Issue creation goes
 * through the private createIssue, which builds a fields map and hands it to the shared
 * IssuesControl. Transitions first look up a transition id by name, then post it. A data restore
 * first asks the backdoor for the Jira home, copies the file there, and only then triggers the
 * import.
 */
package com.atlassian.business.insights.utils.product.jira.core;

import com.atlassian.business.insights.utils.HttpRequest;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.jira.testkit.client.CustomFieldsControl;
import com.atlassian.jira.testkit.client.DarkFeaturesControl;
import com.atlassian.jira.testkit.client.EnvironmentData;
import com.atlassian.jira.testkit.client.GeneralConfigurationControl;
import com.atlassian.jira.testkit.client.IndexingControl;
import com.atlassian.jira.testkit.client.IssuesControl;
import com.atlassian.jira.testkit.client.ProjectControl;
import com.atlassian.jira.testkit.client.RestoreDataResources;
import com.atlassian.jira.testkit.client.ScreensControl;
import com.atlassian.jira.testkit.client.StatusControl;
import com.atlassian.jira.testkit.client.UsersAndGroupsControl;
import com.atlassian.jira.testkit.client.WorkflowsControl;
import com.atlassian.jira.testkit.client.restclient.IssueClient;
import com.atlassian.jira.testkit.client.restclient.IssueLinkType;
import com.atlassian.jira.testkit.client.restclient.ProjectClient;
import com.google.common.collect.ImmutableMap;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.path.json.JsonPath;
import io.restassured.specification.RequestSpecification;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomStringUtils;

import static com.atlassian.jira.testkit.client.RestApiClient.succeeded;

/**
 * Jira's REST API and test-kit backdoor, called as the Jira administrator. Nothing is called before a member is used.
 */
public class CoreResources {

    /**
     * Read once, when the class loads. Every URL below and ENVIRONMENT are built from this value,
     * so a base URL set after that point is not picked up here.
     */
    private static final String BASE_URL = Product.JIRA.getBaseUrl();
    /**
     * Root of the test-kit backdoor. The workflow-draft and data-import calls go below it, e.g.
     * BASE_URL + "/rest/testkit-test/1.0/workflow/draft/step".
     */
    private static final String BACKDOOR = BASE_URL + "/rest/testkit-test/1.0";
    /**
     * Sent by createProject as projectTemplateKey, together with projectTypeKey "business".
     */
    private static final String PROJECT_TEMPLATE = "com.atlassian.jira-core-project-templates:jira-core-task-management";
    /**
     * Shared by every client and control in this class, so all of them act as the Jira
     * administrator at BASE_URL.
     */
    private static final EnvironmentData ENVIRONMENT =
            new EnvironmentData(BASE_URL, Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword());
    /**
     * Static and shared by all instances; the static getters issueClient and projectClient return
     * these same objects.
     */
    private static final IssueClient ISSUE_CLIENT = new IssueClient(ENVIRONMENT);
    private static final ProjectClient PROJECT_CLIENT = new ProjectClient(ENVIRONMENT);
    private static final UsersAndGroupsControl USERS_AND_GROUPS = new UsersAndGroupsControl(ENVIRONMENT);
    /**
     * Static because the static createIssue helper needs it; issues() returns this same object
     * from every instance.
     */
    private static final IssuesControl ISSUES = new IssuesControl(ENVIRONMENT);

    /**
     * Unlike the static clients above, each CoreResources instance builds its own controls, though
     * all of them target the same ENVIRONMENT.
     */
    private final DarkFeaturesControl darkFeatures = new DarkFeaturesControl(ENVIRONMENT);
    private final ScreensControl screens = new ScreensControl(ENVIRONMENT);
    private final CustomFieldsControl customFields = new CustomFieldsControl(ENVIRONMENT);
    private final StatusControl status = new StatusControl(ENVIRONMENT);
    private final WorkflowsControl workflow = new WorkflowsControl(ENVIRONMENT);
    private final IndexingControl indexing = new IndexingControl(ENVIRONMENT);
    private final ProjectControl project = new ProjectControl(ENVIRONMENT);
    private final GeneralConfigurationControl generalConfiguration = new GeneralConfigurationControl(ENVIRONMENT);

    /**
     * A JSON request as the Jira administrator.
     */
    public static RequestSpecification adminAuthedRequest() {
        return HttpRequest.basicAuthedRequest(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword());
    }

    /**
     * A form request as the Jira administrator, passing Jira's XSRF check.
     */
    public static RequestSpecification adminAuthedFormRequest() {
        // Built from RestAssured.given rather than HttpRequest. Preemptive basic auth sends the
        // credentials on the first request instead of waiting for a challenge.
        return RestAssured.given()
                .auth().preemptive().basic(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword())
                .contentType(ContentType.URLENC)
                .header("X-Atlassian-Token", "no-check");
    }

    public static int getJiraBuildNumber() {
        // Reads the buildNumber field of the serverInfo response as an int.
        return succeeded(adminAuthedRequest().get(BASE_URL + "/rest/api/2/serverInfo")).jsonPath().getInt("buildNumber");
    }

    /**
     * Creates a task-tracking project with a random name and key, led by the user; answers {@code id} and {@code key}.
     */
    public static JsonPath createProject(User lead) {
        // The name is 10 random letters after "Project ", e.g. "Project AbCdEfGhIj". The key is
        // drawn separately in the next overload, so the name and key do not match.
        return createProject(lead, "Project " + RandomStringUtils.randomAlphabetic(10), "Description");
    }

    public static JsonPath createProject(User lead, String name, String description) {
        // The key is 8 random letters upper-cased, e.g. "KQZPLWTR".
        return createProject(lead, name, description, RandomStringUtils.randomAlphabetic(8).toUpperCase());
    }

    public static JsonPath createProject(User lead, String name, String description, String key) {
        // Returns the response JSON. createIssue later reads its "key" field, so callers pass this
        // JsonPath straight to createTask or createSubTask.
        return succeeded(adminAuthedRequest()
                .body(ImmutableMap.builder()
                        .put("key", key)
                        .put("name", name)
                        .put("description", description)
                        .put("lead", lead.getUsername())
                        .put("projectTypeKey", "business")
                        .put("projectTemplateKey", PROJECT_TEMPLATE)
                        .build())
                .post(BASE_URL + "/rest/api/2/project"))
                .jsonPath();
    }

    /**
     * Creates a task in the project and answers its key.
     */
    public static String createTask(JsonPath project, User assignee, User reporter) {
        // Passes null for the description and the parent, so createIssue leaves both fields out of
        // the request.
        return createIssue(project, "Task", assignee, reporter, "Task " + RandomStringUtils.randomAlphabetic(10), null, null);
    }

    public static String createTaskAndMarkItAsDone(JsonPath project, User assignee, User reporter) {
        // Makes two calls in order: create, then a transition named "Done". This relies on the
        // task's workflow offering "Done" from the new task's status.
        String issueKey = createTask(project, assignee, reporter);
        transitionIssue(issueKey, "Done");
        return issueKey;
    }

    /**
     * Creates a sub-task of the parent issue with the given description and answers its key.
     */
    public static String createSubTask(JsonPath project, User assignee, User reporter, String description, String parentKey) {
        return createIssue(project, "Sub-task", assignee, reporter, "Sub-task " + RandomStringUtils.randomAlphabetic(10),
                description, parentKey);
    }

    /**
     * The issue with all its fields.
     */
    public static JsonPath getIssue(String issueIdOrKey) {
        return succeeded(adminAuthedRequest().get(BASE_URL + "/rest/api/2/issue/" + issueIdOrKey)).jsonPath();
    }

    /**
     * Moves the issue through the transition of that name.
     */
    public static void transitionIssue(String issueKey, String transitionName) {
        transitionIssue(issueKey, transitionName, Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword());
    }

    /**
     * Moves the issue through the transition of that name, as the given user.
     */
    public static void transitionIssue(String issueKey, String transitionName, String username, String password) {
        String transitions = BASE_URL + "/rest/api/2/issue/" + issueKey + "/transitions";
        // The GPath find takes the first transition whose name equals transitionName exactly and
        // reads its id.
        String transitionId = succeeded(HttpRequest.basicAuthedRequest(username, password).get(transitions))
                .jsonPath().getString("transitions.find { it.name == '" + transitionName + "' }.id");
        // Uses the same user who listed the transitions, so only transitions offered to that user
        // can be taken.
        succeeded(HttpRequest.basicAuthedRequest(username, password)
                .body(ImmutableMap.of("transition", ImmutableMap.of("id", transitionId)))
                .post(transitions));
    }

    public static JsonPath getIssueTransitions(String issueKey) {
        return succeeded(adminAuthedRequest().get(BASE_URL + "/rest/api/2/issue/" + issueKey + "/transitions")).jsonPath();
    }

    public static void addUserToGroup(String username, String group) {
        USERS_AND_GROUPS.addUserToGroup(username, group);
    }

    /**
     * Adds the status to the workflow's draft as a new step.
     */
    public static void addStatusToWorkflow(String statusId, String workflowName) {
        // Changes only the draft. Steps and transitions added here reach the live workflow only
        // after publishWorkflowDraft, so add the status, then its transitions, then publish.
        succeeded(adminAuthedRequest().body(ImmutableMap.of("workflowName", workflowName, "statusId", statusId))
                .post(BACKDOOR + "/workflow/draft/step"));
    }

    /**
     * Adds a transition of that name between two steps of the workflow's draft.
     */
    public static void addTransitionToWorkflow(String name, int fromStepId, int toStepId, String workflowName) {
        // fromStepId and toStepId are step ids within the workflow draft.
        succeeded(adminAuthedRequest()
                .body(ImmutableMap.of("workflowName", workflowName, "name", name, "fromStepId", fromStepId, "toStepId", toStepId))
                .post(BACKDOOR + "/workflow/draft/transition"));
    }

    public static void publishWorkflowDraft(String workflowName) {
        succeeded(adminAuthedRequest().body(ImmutableMap.of("workflowName", workflowName))
                .post(BACKDOOR + "/workflow/draft/publish"));
    }

    /**
     * Removes the status's step, with its transitions, from the workflow and publishes the workflow.
     */
    public static void deleteStatusFromWorkflowAndPublish(String statusId, String workflowName) {
        // Deletes the step from the draft first and then publishes. Without the publish, the live
        // workflow would keep the step.
        succeeded(adminAuthedRequest().queryParam("workflowName", workflowName).queryParam("statusId", statusId)
                .delete(BACKDOOR + "/workflow/draft/step"));
        publishWorkflowDraft(workflowName);
    }

    public static List<IssueLinkType> getAllIssueLinkTypes() {
        // Arrays.asList over the mapped array gives a fixed-size list, so add and remove throw
        // UnsupportedOperationException.
        return Arrays.asList(succeeded(adminAuthedRequest().get(BASE_URL + "/rest/api/2/issueLinkType"))
                .jsonPath().getObject("issueLinkTypes", IssueLinkType[].class));
    }

    /**
     * Links two issues with the link type of that name.
     */
    public static void addIssueLink(String fromIssueKey, String toIssueKey, String linkTypeName) {
        // fromIssueKey is sent as inwardIssue and toIssueKey as outwardIssue.
        succeeded(adminAuthedRequest()
                .body(ImmutableMap.of(
                        "type", ImmutableMap.of("name", linkTypeName),
                        "inwardIssue", ImmutableMap.of("key", fromIssueKey),
                        "outwardIssue", ImmutableMap.of("key", toIssueKey)))
                .post(BASE_URL + "/rest/api/2/issueLink"));
    }

    public static JsonPath getIssueLinkInfo(long linkId) {
        return succeeded(adminAuthedRequest().get(BASE_URL + "/rest/api/2/issueLink/" + linkId)).jsonPath();
    }

    public static void createVersion(String projectKey, String name) {
        succeeded(adminAuthedRequest().body(ImmutableMap.of("name", name, "project", projectKey))
                .post(BASE_URL + "/rest/api/2/version"));
    }

    /**
     * The id of the screen named {@code <projectKey>: <screenNameSuffix>}.
     */
    public static int findScreen(String projectKey, String screenNameSuffix) {
        // Lists every screen and matches the full name, e.g. projectKey "ABC" with suffix "Default
        // Screen" matches "ABC: Default Screen". Only the first match is used.
        return succeeded(adminAuthedRequest().get(BASE_URL + "/rest/api/2/screens"))
                .jsonPath().getInt("find { it.name == '" + projectKey + ": " + screenNameSuffix + "' }.id");
    }

    /**
     * The id of the screen's tab; fails unless the screen has exactly one.
     */
    public static long getOnlyTabOnScreen(int screenId) {
        // getList("id") collects the id of each tab returned for the screen, as Long.
        List<Long> tabIds = succeeded(adminAuthedRequest().get(BASE_URL + "/rest/api/2/screens/" + screenId + "/tabs"))
                .jsonPath().getList("id", Long.class);
        // Refuses to pick a tab when there is a choice, e.g. a screen 10 with two tabs throws
        // AssertionError "Screen 10 has 2 tabs". An empty screen fails the same way.
        if (tabIds.size() != 1) {
            throw new AssertionError("Screen " + screenId + " has " + tabIds.size() + " tabs");
        }
        return tabIds.get(0);
    }

    public static void addFieldToScreen(String fieldId, int screenId, long tabId) {
        // Adds the field to the given tab; tabId usually comes from getOnlyTabOnScreen.
        succeeded(adminAuthedRequest().body(ImmutableMap.of("fieldId", fieldId))
                .post(BASE_URL + "/rest/api/2/screens/" + screenId + "/tabs/" + tabId + "/fields"));
    }

    /**
     * Ranks the issue right before the other one.
     */
    public static void changeIssueRank(String issueKey, String rankBeforeIssueKey) {
        // Uses the Agile REST rank endpoint with a PUT and a one-item issues list.
        succeeded(adminAuthedRequest()
                .body(ImmutableMap.of("issues", List.of(issueKey), "rankBeforeIssue", rankBeforeIssueKey))
                .put(BASE_URL + "/rest/agile/1.0/issue/rank"));
    }

    public static IssueClient issueClient() {
        return ISSUE_CLIENT;
    }

    public static ProjectClient projectClient() {
        return PROJECT_CLIENT;
    }

    /**
     * An instance getter over a static field, so every CoreResources instance returns the same
     * object.
     */
    public UsersAndGroupsControl usersAndGroups() {
        return USERS_AND_GROUPS;
    }

    public DarkFeaturesControl darkFeatures() {
        return darkFeatures;
    }

    public IssuesControl issues() {
        return ISSUES;
    }

    public ScreensControl screens() {
        return screens;
    }

    public CustomFieldsControl customFields() {
        return customFields;
    }

    public StatusControl status() {
        return status;
    }

    public WorkflowsControl workflow() {
        return workflow;
    }

    public IndexingControl indexing() {
        return indexing;
    }

    public ProjectControl project() {
        return project;
    }

    public GeneralConfigurationControl generalConfiguration() {
        return generalConfiguration;
    }

    /**
     * Restores Jira from a data file at the classpath root, installing the licence: the file is put into the
     * {@code import} folder of the Jira home, which Jira restores it from.
     */
    public void restoreDataFromResource(String resourceName, String license) {
        // The Jira home is fetched first because the data file must be in place before the import
        // call below.
        Path jiraHome = Paths.get(succeeded(adminAuthedRequest().get(BACKDOOR + "/dataImport/importConfig"))
                .jsonPath().getString("jiraHome"));
        // ClassLoader lookup, so resourceName is relative to the classpath root and has no leading
        // slash.
        try (InputStream data = RestoreDataResources.class.getClassLoader().getResourceAsStream(resourceName)) {
            // getResourceAsStream answers null for a missing resource, so this check comes before
            // any copying.
            if (data == null) {
                throw new IllegalArgumentException("No data file " + resourceName + " on the classpath");
            }
            // createDirectories does not fail when the folder already exists, so repeated restores
            // work.
            Path importFolder = Files.createDirectories(jiraHome.resolve("import"));
            // REPLACE_EXISTING lets a later restore of the same resource overwrite the earlier
            // copy instead of failing.
            Files.copy(data, importFolder.resolve(resourceName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The IOException is wrapped so the method declares no checked exception.
            throw new UncheckedIOException(e);
        }
        // The backdoor gets only the file name, not the full path.
        succeeded(adminAuthedRequest()
                .body(ImmutableMap.of("filePath", resourceName, "licenseString", license))
                .post(BACKDOOR + "/dataImport"));
    }

    private static String createIssue(JsonPath project, String issueType, User assignee, User reporter, String summary,
                                      String description, String parentKey) {
        // A mutable HashMap so the optional fields can be added. Description and parent are put
        // only when non-null, so the request omits them rather than sending nulls.
        Map<String, Object> fields = new HashMap<>();
        fields.put("project", ImmutableMap.of("key", project.getString("key")));
        fields.put("issuetype", ImmutableMap.of("name", issueType));
        fields.put("summary", summary);
        fields.put("assignee", ImmutableMap.of("name", assignee.getUsername()));
        fields.put("reporter", ImmutableMap.of("name", reporter.getUsername()));
        if (description != null) {
            fields.put("description", description);
        }
        if (parentKey != null) {
            fields.put("parent", ImmutableMap.of("key", parentKey));
        }
        // The IssuesControl response holds the new issue's key, which every create helper returns.
        return ISSUES.createIssue(fields).key;
    }
}
