/*
 * Builds Jira Service Management test data and drives requests over HTTP: service desk projects
 * with agents who are also customers, customer requests, approvals, satisfaction surveys,
 * organizations, SLAs, canned responses and knowledge base events. Every response passes through
 * the test-kit's succeeded before its body is read. Many operations first need a service desk id,
 * which serviceDeskId finds by paging the service desk listing for a project key or id. One piece
 * of state is shared between calls: approvalIssueKeys, filled by getActiveApproval and read by
 * acceptApproval and rejectApproval, so an approval must be fetched through the same instance
 * before it is decided. The wait methods poll Jira until an asynchronous state is reached.
 */
package com.atlassian.business.insights.utils.product.jira.jsm;

import com.atlassian.business.insights.utils.HttpRequest;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.async.AsyncTestUtils;
import com.atlassian.business.insights.utils.async.WaitCondition;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.product.jira.jsm.approvals.ApprovalResponse;
import com.atlassian.business.insights.utils.product.jira.jsm.cannedresponses.CannedResponseRestResponseFromSearch;
import com.atlassian.business.insights.utils.product.jira.jsm.sla.TimeMetricEntry;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.internal.rest.sla.response.SLAFieldListResponse;
import com.atlassian.servicedesk.internal.rest.sla.response.SLAFieldResponse;
import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.google.common.collect.ImmutableMap;

import io.restassured.path.json.JsonPath;
import io.restassured.specification.RequestSpecification;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.Description;

import static com.atlassian.jira.testkit.client.RestApiClient.succeeded;

/**
 * Jira Service Management: its public REST API ({@code /rest/servicedeskapi}), and its internal REST resources
 * ({@code /rest/servicedesk}) for SLA goals, canned responses, satisfaction surveys and knowledge base events, which
 * have no public API. Calls go as the named user where one is given, else as the Jira administrator. Users created
 * here, as by the test-kit, have their name as password.
 */
public class JsmResources {

    private static final String BASE_URL = Product.JIRA.getBaseUrl();
    private static final String SERVICE_DESK_API = BASE_URL + "/rest/servicedeskapi";
    /**
     * Versioned internal root, used for the survey token and answer, analytics events and SLA
     * metrics.
     */
    private static final String SERVICE_DESK_INTERNAL = BASE_URL + "/rest/servicedesk/1";
    /**
     * Ends in a slash so that cannedResponses can append the service desk id directly.
     */
    private static final String CANNED_RESPONSES = BASE_URL + "/rest/servicedesk/canned-responses/1/servicedesk/";
    private static final String IT_SERVICE_DESK_TEMPLATE = "com.atlassian.servicedesk:itil-v2-service-desk-project";
    /**
     * Group given to the new agents; AGENTS_ROLE is the key looked up in the project's role map.
     */
    private static final String AGENTS_GROUP = "jira-servicedesk-users";
    private static final String AGENTS_ROLE = "Service Desk Team";
    /**
     * Matched against each field's schema.custom in getAllSlas to pick out SLA fields.
     */
    private static final String SLA_FIELD_TYPE = "com.atlassian.servicedesk:sd-sla-field";
    /**
     * waitUntil polls every WAIT_INTERVAL_MS for up to WAIT_TIMEOUT_MS, so about 120 checks before
     * it gives up.
     */
    private static final long WAIT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(60);
    private static final long WAIT_INTERVAL_MS = 500;
    /**
     * 3,600,000 ms; the SLA goals are multiples of this, e.g. 4 * HOUR_MS = 14,400,000 for the
     * first-reaction SLA.
     */
    private static final long HOUR_MS = TimeUnit.HOURS.toMillis(1);

    private final CoreResources coreResources;
    /**
     * Maps an approval id to its request's issue key, because the approval endpoints need both.
     * Entries are added in getActiveApproval and never removed, so the map lives as long as this
     * instance.
     */
    private final Map<Long, String> approvalIssueKeys = new ConcurrentHashMap<>();

    public JsmResources(CoreResources coreResources) {
        this.coreResources = coreResources;
    }

    /**
     * Creates an IT service desk project, keeping the sample issue {@code <KEY>-1}, with new agents.
     */
    public ProjectResponse createItServiceDeskProject(int numberOfUsers) {
        return createItServiceDeskProject(numberOfUsers, randomUserPrefix(), false);
    }

    /**
     * Creates an IT service desk project with {@code numberOfUsers} new agents named {@code <userPrefix>0, 1, …}, who
     * are also its customers; archives the sample issue {@code <KEY>-1} when asked.
     */
    public ProjectResponse createItServiceDeskProject(int numberOfUsers, String userPrefix, boolean archiveInitialIssue) {
        // "SD" plus six random letters in upper case, e.g. "SDKQWPLE"; the random part keeps
        // repeated runs from colliding on the project key.
        String key = "SD" + RandomStringUtils.randomAlphabetic(6).toUpperCase();
        // Created as the administrator, who is also the project lead; only the new project's id is
        // read from the response.
        long projectId = succeeded(CoreResources.adminAuthedRequest()
                .body(ImmutableMap.of("key", key, "name", "IT service desk " + key, "lead", Product.JIRA.getAdminUser(),
                        "projectTypeKey", "service_desk", "projectTemplateKey", IT_SERVICE_DESK_TEMPLATE))
                .post(BASE_URL + "/rest/api/2/project"))
                .jsonPath().getLong("id");
        // The loop below rebuilds the usernames as the prefix plus an index from 0, which must
        // match the names this call gives the new users, e.g. prefix "jsmuserabcdef" and 2 users
        // give jsmuserabcdef0 and jsmuserabcdef1.
        coreResources.usersAndGroups().addUsersWithGroup(userPrefix, userPrefix, numberOfUsers, AGENTS_GROUP);
        List<String> usernames = new ArrayList<>();
        for (int i = 0; i < numberOfUsers; i++) {
            usernames.add(userPrefix + i);
        }
        // The role listing maps each role name to that role's URL; the quotes let the GPath key
        // contain the spaces of "Service Desk Team". The returned URL is then posted to directly.
        String role = succeeded(CoreResources.adminAuthedRequest().get(BASE_URL + "/rest/api/2/project/" + key + "/role"))
                .jsonPath().getString("'" + AGENTS_ROLE + "'");
        succeeded(CoreResources.adminAuthedRequest().body(ImmutableMap.of("user", usernames)).post(role));
        // Needs the project to exist first, since the lookup scans the service desk listing for
        // this key.
        long serviceDeskId = serviceDeskId("projectKey", key);
        // The same agents are also registered as customers, so they can raise requests through the
        // portal.
        succeeded(serviceDeskApi(CoreResources.adminAuthedRequest()).body(ImmutableMap.of("usernames", usernames))
                .post(SERVICE_DESK_API + "/servicedesk/" + serviceDeskId + "/customer"));
        // Archiving happens last, after the agents and customers are in place.
        if (archiveInitialIssue) {
            coreResources.issues().archiveIssue(key + "-1");
        }
        // the customer portal of a service desk has the service desk's id
        return new ProjectResponse(projectId, key, serviceDeskId, serviceDeskId);
    }

    public ProjectResponse createItServiceDeskProjectWithInitialIssueArchived(int numberOfUsers) {
        return createItServiceDeskProject(numberOfUsers, randomUserPrefix(), true);
    }

    /**
     * Raises requests of the service desk's first request type, as the reporter.
     */
    public List<CustomerRequestDTO> createRandomCustomerRequests(String reporter, ProjectResponse project, int count) {
        // A null request type name makes createRequest use the first request type in the listing.
        return createRandomCustomerRequests(reporter, project, null, count);
    }

    /**
     * Raises requests of the named request type, as the reporter.
     */
    public List<CustomerRequestDTO> createRandomCustomerRequests(String reporter, ProjectResponse project,
                                                                 String requestTypeName, int count) {
        List<CustomerRequestDTO> requests = new ArrayList<>();
        // Each request gets a fresh random summary of 10 letters and a description of 40; a count
        // of 0 returns an empty list.
        for (int i = 0; i < count; i++) {
            requests.add(createRequest(reporter, project, requestTypeName, ImmutableMap.of(
                    "summary", "Request " + RandomStringUtils.randomAlphabetic(10),
                    "description", RandomStringUtils.randomAlphabetic(40))));
        }
        return requests;
    }

    /**
     * Raises a request of the named request type that the given users are to approve.
     */
    public CustomerRequestDTO createRequestWithApprovers(String reporter, ProjectResponse project, String summary,
                                                         String requestTypeName, List<String> approverUsernames) {
        // The Approvers field is looked up by name each time; its value is a list of {"name":
        // username} maps.
        return createRequest(reporter, project, requestTypeName, ImmutableMap.of(
                "summary", summary,
                "customfield_" + customFieldId("Approvers"), userList(approverUsernames)));
    }

    /**
     * The request's approval that is still pending.
     */
    public ApprovalResponse getActiveApproval(String issueKey) {
        JsonPath approvals = succeeded(serviceDeskApi(CoreResources.adminAuthedRequest())
                .get(SERVICE_DESK_API + "/request/" + issueKey + "/approval")).jsonPath();
        // GPath expression selecting the first approval whose finalDecision is pending; when
        // several are pending, the first listed one is used.
        String pending = "values.find { it.finalDecision == 'pending' }";
        ApprovalResponse response = new ApprovalResponse(approvals.getLong(pending + ".id"), approvals.getString(pending + ".name"),
                approvals.getLong(pending + ".createdDate.epochMillis"));
        // Remembered so that a later accept or reject, given only the approval id, can rebuild the
        // request URL.
        approvalIssueKeys.put(response.getId(), issueKey);
        return response;
    }

    /**
     * Sent as the approver, since the decision is recorded for that user.
     */
    public void acceptApproval(String approverUsername, Long approvalId) {
        decide(approverUsername, approvalId, "approve");
    }

    public void rejectApproval(String approverUsername, Long approvalId) {
        // The Service Management API calls a rejection "decline".
        decide(approverUsername, approvalId, "decline");
    }

    /**
     * The token with which the request's customer answers its satisfaction survey.
     */
    public String getCSATToken(String issueKey) {
        return succeeded(CoreResources.adminAuthedRequest()
                .get(SERVICE_DESK_INTERNAL + "/servicedesk/request/" + issueKey + "/feedback/token"))
                .jsonPath().getString("token");
    }

    /**
     * Answers the request's satisfaction survey as the reporter: rating 4 of 5, with a comment.
     */
    public void createCSAT(String issueKey, Long portalId, String reporter, String token) {
        // The token from getCSATToken goes in a query parameter; the answer is sent as the
        // reporter, not the administrator.
        succeeded(as(reporter).queryParam("token", token)
                .body(ImmutableMap.of("rating", 4, "comment", "comment by jsd integration test"))
                .post(SERVICE_DESK_INTERNAL + "/customer/portal/" + portalId + "/request/" + issueKey + "/feedback"));
    }

    public Long getParticipantsFieldId() {
        return customFieldId("Request participants");
    }

    public void populateMultiUserSelectorField(Long customFieldId, String issueKey, List<String> usernames) {
        updateIssueField(issueKey, customFieldId, userList(usernames));
    }

    /**
     * Creates organizations of the given members and adds them to the project's service desk.
     */
    public List<OrganizationSetupDataResponse> createOrganizations(List<String> names, Long projectId, List<UserDTO> members) {
        // Looked up by project id, compared with the listing's projectId as a quoted string.
        long serviceDeskId = serviceDeskId("projectId", String.valueOf(projectId));
        List<String> usernames = members.stream().map(UserDTO::getUsername).collect(Collectors.toList());
        List<OrganizationSetupDataResponse> organizations = new ArrayList<>();
        for (String name : names) {
            // Three calls per name: create the organization, add every member to it, then attach
            // it to the service desk.
            long id = succeeded(serviceDeskApi(CoreResources.adminAuthedRequest()).body(ImmutableMap.of("name", name))
                    .post(SERVICE_DESK_API + "/organization")).jsonPath().getLong("id");
            succeeded(serviceDeskApi(CoreResources.adminAuthedRequest()).body(ImmutableMap.of("usernames", usernames))
                    .post(SERVICE_DESK_API + "/organization/" + id + "/user"));
            succeeded(serviceDeskApi(CoreResources.adminAuthedRequest()).body(ImmutableMap.of("organizationId", id))
                    .post(SERVICE_DESK_API + "/servicedesk/" + serviceDeskId + "/organization"));
            organizations.add(new OrganizationSetupDataResponse(id));
        }
        return organizations;
    }

    public void populateOrganizationField(String issueKey, List<OrganizationSetupDataResponse> organizations) {
        // The Organizations field takes a plain list of organization ids.
        updateIssueField(issueKey, customFieldId("Organizations"),
                organizations.stream().map(OrganizationSetupDataResponse::getId).collect(Collectors.toList()));
    }

    /**
     * Records a knowledge base event, as Service Management's analytics would.
     */
    public void createKbStatsEvent(Instant eventTime, String eventKey, Map<String, String> params) {
        // The event time is sent in epoch milliseconds.
        succeeded(CoreResources.adminAuthedRequest()
                .body(ImmutableMap.of("eventTime", eventTime.toEpochMilli(), "eventKey", eventKey, "params", params))
                .post(SERVICE_DESK_INTERNAL + "/analytics/event"));
    }

    /**
     * An SLA from creation to the first public comment for the customer.
     */
    public TimeMetricEntry createTimeToFirstReactionSLA(String projectKey) {
        // Arguments run start condition, stop condition, pause condition (none here) and goal in
        // milliseconds.
        return createSla(projectKey, "Time to first reaction", "issue-created", "comment-for-customer", null, 4 * HOUR_MS);
    }

    /**
     * An SLA from resolution to closing, paused while waiting for the customer.
     */
    public TimeMetricEntry createTimeAfterResolutionSLA(String projectKey) {
        // Goal 8 * 3,600,000 = 28,800,000 ms; the clock pauses while the status is Waiting for
        // customer.
        return createSla(projectKey, "Time after resolution", "resolution-set", "status:Closed", "status:Waiting for customer",
                8 * HOUR_MS);
    }

    /**
     * An SLA from creation to resolution with the given goal in milliseconds.
     */
    public TimeMetricEntry createSLAWithGoalTime(String projectKey, long goal) {
        // The goal is in the name, e.g. goal 60000 gives "Time with goal 60000", so SLAs with
        // different goals get different names.
        return createSla(projectKey, "Time with goal " + goal, "issue-created", "resolution-set", null, goal);
    }

    public void deleteSla(String projectKey, Long slaId) {
        succeeded(CoreResources.adminAuthedRequest()
                .delete(SERVICE_DESK_INTERNAL + "/servicedesk/" + projectKey + "/sla/metrics/" + slaId));
    }

    /**
     * Every SLA custom field.
     */
    public SLAFieldListResponse getAllSlas() {
        // Reads every field, then keeps the ones whose schema marks them as SLA fields.
        JsonPath fields = succeeded(CoreResources.adminAuthedRequest().get(BASE_URL + "/rest/api/2/field")).jsonPath();
        SLAFieldListResponse response = new SLAFieldListResponse();
        response.fields = new ArrayList<>();
        // The ?. skips fields that have no schema, such as system fields, instead of failing on
        // them.
        List<Map<String, Object>> slaFields = fields.getList("findAll { it.schema?.custom == '" + SLA_FIELD_TYPE + "' }");
        for (Map<String, Object> field : slaFields) {
            SLAFieldResponse sla = new SLAFieldResponse();
            // Cast through Number because JsonPath may return an Integer or a Long for the id.
            sla.id = ((Number) ((Map<?, ?>) field.get("schema")).get("customId")).longValue();
            response.fields.add(sla);
        }
        return response;
    }

    /**
     * Adds a public comment to the request, as the user.
     */
    public void addCommentToIssue(String username, String issueKey) {
        // Marked public so that the customer sees the comment.
        succeeded(serviceDeskApi(as(username)).body(ImmutableMap.of("body", "Comment by " + username, "public", true))
                .post(SERVICE_DESK_API + "/request/" + issueKey + "/comment"));
    }

    /**
     * Resolves the issue: moves it to a done status other than Closed.
     */
    public void performTransitionToDone(String issueKey) {
        // Picks the first transition from the current status into the done category, excluding
        // Closed, which closeIssue uses.
        transition(issueKey, "it.to.statusCategory.key == 'done' && it.to.name != 'Closed'");
    }

    /**
     * Reopens the issue into In Progress, which starts a new SLA cycle.
     */
    public void performTransitionBackToInProgress(String issueKey) {
        // Matched ignoring case, so "In progress" and "In Progress" both qualify.
        transition(issueKey, "it.to.name.equalsIgnoreCase('In Progress')");
    }

    public void closeIssue(String issueKey) {
        transition(issueKey, "it.to.name == 'Closed'");
    }

    /**
     * Waits until none of the request's SLAs has an ongoing cycle.
     */
    public void waitForSlasToBeCompleted(String issueKey) {
        // Each poll fetches the request's SLAs again and is satisfied only when no SLA has an
        // ongoingCycle.
        waitUntil("the SLAs of " + issueKey + " to complete", () -> succeeded(serviceDeskApi(CoreResources.adminAuthedRequest())
                .get(SERVICE_DESK_API + "/request/" + issueKey + "/sla"))
                .jsonPath().getList("values.findAll { it.ongoingCycle != null }").isEmpty());
    }

    public void waitForIssueStatus(String issueKey, String statusName) {
        // The status name must match exactly, including case.
        waitUntil(issueKey + " to reach " + statusName,
                () -> statusName.equals(CoreResources.getIssue(issueKey).getString("fields.status.name")));
    }

    /**
     * Creates a canned response in the project's service desk, as the agent.
     */
    public CannedResponseRestResponse createCannedResponse(String agentUsername, String projectKey, String title) {
        // The canned response path resolves the service desk id from the project key on every
        // call, which pages the listing again.
        return succeeded(as(agentUsername).body(ImmutableMap.of("title", title, "text", "Text of " + title))
                .post(cannedResponses(projectKey))).as(CannedResponseRestResponse.class);
    }

    /**
     * Counts one use of the canned response.
     */
    public void useCannedResponse(Long cannedResponseId, String projectKey) {
        // Usage is recorded as the administrator, whoever created the response.
        succeeded(CoreResources.adminAuthedRequest().post(cannedResponses(projectKey) + "/" + cannedResponseId + "/usage"));
    }

    /**
     * Renames the canned response, as the agent, who becomes its last updater.
     */
    public void updateCannedResponse(String agentUsername, Long cannedResponseId, String projectKey, String newTitle) {
        // The text is replaced along with the title, derived from the new title.
        succeeded(as(agentUsername).body(ImmutableMap.of("title", newTitle, "text", "Text of " + newTitle))
                .put(cannedResponses(projectKey) + "/" + cannedResponseId));
    }

    public List<CannedResponseRestResponseFromSearch> getAllCannedResponsesForProject(String projectKey) {
        // The search results are read into the search type, which ignores properties it does not
        // declare.
        return succeeded(CoreResources.adminAuthedRequest().get(cannedResponses(projectKey) + "/search"))
                .jsonPath().getList("values", CannedResponseRestResponseFromSearch.class);
    }

    private CustomerRequestDTO createRequest(String reporter, ProjectResponse project, String requestTypeName,
                                             Map<String, Object> fieldValues) {
        // Request types are fetched again for every request created, which
        // createRandomCustomerRequests repeats in its loop.
        String requestTypes = SERVICE_DESK_API + "/servicedesk/" + project.getServiceDeskId() + "/requesttype";
        JsonPath types = succeeded(serviceDeskApi(CoreResources.adminAuthedRequest()).get(requestTypes)).jsonPath();
        // With a name, the first request type of that exact name is used; without one, the first
        // in the listing.
        String requestTypeId = requestTypeName == null
                ? types.getString("values[0].id")
                : types.getString("values.find { it.name == '" + requestTypeName + "' }.id");
        // The service desk id is sent as a string; the request is raised as the reporter.
        return succeeded(serviceDeskApi(as(reporter))
                .body(ImmutableMap.of("serviceDeskId", String.valueOf(project.getServiceDeskId()), "requestTypeId", requestTypeId,
                        "requestFieldValues", fieldValues))
                .post(SERVICE_DESK_API + "/request"))
                .as(CustomerRequestDTO.class);
    }

    private void decide(String approverUsername, Long approvalId, String decision) {
        // An approval id that getActiveApproval never returned fails here with "Unknown approval",
        // before any HTTP call is made.
        String issueKey = Objects.requireNonNull(approvalIssueKeys.get(approvalId), "Unknown approval " + approvalId);
        succeeded(serviceDeskApi(as(approverUsername)).body(ImmutableMap.of("decision", decision))
                .post(SERVICE_DESK_API + "/request/" + issueKey + "/approval/" + approvalId));
    }

    private TimeMetricEntry createSla(String projectKey, String name, String startCondition, String stopCondition,
                                      String pauseCondition, long goalMillis) {
        // The ternary is needed because List.of(null) throws a NullPointerException, so a missing
        // pause condition becomes an empty list.
        long id = succeeded(CoreResources.adminAuthedRequest()
                .body(ImmutableMap.of("name", name,
                        "startConditions", List.of(startCondition),
                        "stopConditions", List.of(stopCondition),
                        "pauseConditions", pauseCondition == null ? List.of() : List.of(pauseCondition),
                        "goalDuration", goalMillis))
                .post(SERVICE_DESK_INTERNAL + "/servicedesk/" + projectKey + "/sla/metrics"))
                .jsonPath().getLong("id");
        // The project key is kept with the id because deleteSla needs both to build its path.
        return new TimeMetricEntry(id, projectKey);
    }

    private void transition(String issueKey, String condition) {
        // Only transitions available from the issue's current status are listed; the first match
        // is used.
        String transitionId = CoreResources.getIssueTransitions(issueKey).getString("transitions.find { " + condition + " }.id");
        // No match leaves the id null and fails with a message naming the issue and condition;
        // otherwise the string id is parsed to an int.
        coreResources.issues().transitionIssue(issueKey,
                Integer.parseInt(Objects.requireNonNull(transitionId, "No transition of " + issueKey + " where " + condition)));
    }

    private void updateIssueField(String issueKey, Long customFieldId, Object value) {
        // The field is addressed by its key, e.g. custom field id 10500 becomes
        // "customfield_10500".
        succeeded(CoreResources.adminAuthedRequest()
                .body(ImmutableMap.of("fields", ImmutableMap.of("customfield_" + customFieldId, value)))
                .put(BASE_URL + "/rest/api/2/issue/" + issueKey));
    }

    private long customFieldId(String name) {
        // Field ids come back as "customfield_<n>"; stripping the prefix leaves the number, e.g.
        // "customfield_10500" gives 10500.
        String id = coreResources.customFields().getCustomField(name)
                .orElseThrow(() -> new IllegalArgumentException("No field " + name)).id;
        return Long.parseLong(id.substring("customfield_".length()));
    }

    private long serviceDeskId(String property, String value) {
        // E.g. property "projectKey" and value "SDABCDEF" give values.find { it.projectKey ==
        // 'SDABCDEF' }.id.
        String idPath = "values.find { it." + property + " == '" + value + "' }.id";
        JsonPath page;
        int start = 0;
        // Pages start at 0 and advance by the size of each page, e.g. 0, 50, 100 for pages of 50;
        // paging stops once a page contains the match or is the last page.
        do {
            page = succeeded(serviceDeskApi(CoreResources.adminAuthedRequest()).queryParam("start", start)
                    .get(SERVICE_DESK_API + "/servicedesk")).jsonPath();
            start += page.getInt("size");
        } while (page.get(idPath) == null && !page.getBoolean("isLastPage"));
        return page.getLong(idPath);
    }

    private String cannedResponses(String projectKey) {
        return CANNED_RESPONSES + serviceDeskId("projectKey", projectKey) + "/canned-response";
    }

    private static List<Map<String, String>> userList(List<String> usernames) {
        // Jira's user-picker fields take each user as a {"name": username} map.
        return usernames.stream().map(username -> ImmutableMap.of("name", username)).collect(Collectors.toList());
    }

    private static String randomUserPrefix() {
        // "jsmuser" plus six lower-case letters, e.g. "jsmuserabcdef", which becomes the prefix of
        // the new agents' names.
        return "jsmuser" + RandomStringUtils.randomAlphabetic(6).toLowerCase();
    }

    /**
     * A request as the user, whose password is its name; the administrator's is the administrator's.
     */
    private static RequestSpecification as(String username) {
        // The administrator is recognised only by an exact name match; any other user is assumed
        // to have its name as its password.
        String password = username.equals(Product.JIRA.getAdminUser()) ? Product.JIRA.getAdminPassword() : username;
        return HttpRequest.basicAuthedRequest(username, password);
    }

    private static RequestSpecification serviceDeskApi(RequestSpecification request) {
        // Opts in to the endpoints that the Service Management REST API marks experimental; every
        // call here to SERVICE_DESK_API goes through this.
        return request.header("X-ExperimentalApi", "opt-in");
    }

    private static void waitUntil(String what, BooleanSupplier condition) {
        // Wraps the supplier as a WaitCondition; the failure text names what was awaited, e.g.
        // "Waited for SD-1 to reach Done".
        AsyncTestUtils.waitFor(new WaitCondition() {
            @Override
            public boolean test() {
                return condition.getAsBoolean();
            }

            @Override
            public void describeFailure(Description description) {
                description.appendText("Waited for " + what);
            }
        }, WAIT_TIMEOUT_MS, WAIT_INTERVAL_MS);
    }
}
