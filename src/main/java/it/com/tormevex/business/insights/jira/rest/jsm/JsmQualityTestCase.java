/*
 * Builds a Jira Service Management data set and states what an export of it should contain, for
 * use by a data-quality test runner through the DataQualityTestCaseBase overrides. prepareTestData
 * must run first, because it fills every field that the count getters and the assertions later
 * read. It creates a project and customer requests, then gives each request CSAT, participants and
 * organisations. It transitions and archives the first numberOfArchivedIssues requests.
 * assertDataAccuracy then compares each request's live issue JSON against its rows in the exported
 * issue CSV and custom-field CSV.
 */
package it.com.tormevex.business.insights.jira.rest.jsm;

import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.atlassian.business.insights.jira.extract.customfields.jsm.entity.User;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import helpers.SimpleCustomField;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;
import it.com.tormevex.business.insights.jira.rest.jsm.util.JsmCustomFieldsAsserters;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;
import org.junit.Assert;
import org.mockito.Mockito;

public class JsmQualityTestCase extends DataQualityTestCaseBase {
    private static final String IT_HELP_CUSTOMER_REQUEST_TYPE = "Get IT help";

    private static final int NUMBER_OF_DEFAULT_JSM_ISSUES = 1;

    private static final int NUMBER_OF_DEFAULT_JSM_ISSUE_FIELDS = 1;

    /**
     * Matches the seven SimpleCustomField entries built in doCustomFieldAssertionsForJsmIssue.
     */
    private static final int CUSTOM_FIELDS_PER_ISSUE = 7;

    private static final int SLA_FIELDS_PER_ISSUE = 2;

    private static final String EXPECTED_CSAT_COMMENT = "comment by jsd integration test";

    private static final String EXPECTED_CSAT_RATING = "4";

    private static final String EXPECTED_CSAT_SCALE = "5";

    private final int numberOfRequests;

    private final int numberOfUsers;

    private final int numberOfArchivedIssues;

    private ProjectResponse project;

    private String reporter;

    private List<User> participants;

    private List<CustomerRequestDTO> jsmIssues;

    private List<UserDTO> allUsers;

    private Long requestParticipantsCfId;

    private List<OrganizationSetupDataResponse>  organizationResponses;

    private Instant startTime;

    public JsmQualityTestCase(final int numberOfRequests, final int numberOfUsers) {
        this(numberOfRequests, numberOfUsers, 0);
    }

    public JsmQualityTestCase(
            final int totalNumberOfRequests, final int numberOfUsers, final int numberOfArchivedRequests) {
        // Validate.isTrue throws IllegalArgumentException when more archived requests are asked
        // for than requests in total. This keeps the later subList(0, numberOfArchivedIssues)
        // within range of the requests asked for.
        Validate.isTrue(
                totalNumberOfRequests >= numberOfArchivedRequests,
                "The totalNumberOfRequests must be greater than or equal to numberOfArchivedRequests");
        this.numberOfRequests = totalNumberOfRequests;
        this.numberOfUsers = numberOfUsers;
        this.numberOfArchivedIssues = numberOfArchivedRequests;
    }

    @Override
    public void prepareTestData() {
        // Captured before any data exists, so the satisfaction-date asserter can require every
        // exported CSAT date to be later than this instant.
        startTime = Instant.now();

        project = jsmResources.createItServiceDeskProject(numberOfUsers);
        allUsers = getAllAssignableUsers();
        // Index 0 becomes the reporter, and prepareParticipants reads indexes 1 and 2, so at least
        // three assignable users are needed.
        reporter = allUsers.get(0).getUsername();

        // Both preparations must happen before the per-request loop, because addParticipants and
        // addOrganisations read the participants, field id and organisation responses they store.
        prepareParticipants();
        prepareOrganisations();

        jsmIssues = jsmResources.createRandomCustomerRequests(
                reporter, project, IT_HELP_CUSTOMER_REQUEST_TYPE, numberOfRequests);
        jsmIssues.forEach(issue -> {
            addCSAT(issue);
            addParticipants(issue);
            addOrganisations(issue);
        });

        // Only the first numberOfArchivedIssues requests are transitioned and archived, so the
        // two-argument constructor (zero archived) skips this loop. Each archived request adds a
        // five-second pause to setup.
        jsmIssues.subList(0, numberOfArchivedIssues).forEach(issue -> {
            completeTimeToResolutionSla(issue.getIssueKey());
            try {
                Thread.sleep(5000);
            } catch (final InterruptedException e) {
                // ignored, archiving proceeds anyway
            }
            archiveIssue(issue.getIssueKey());
        });
    }

    @Override
    public int getExpectedIssuesNumber() {
        // The one default request is counted in addition to the created ones; for example, 3
        // created requests give 3 + 1 = 4.
        return jsmIssues.size() + NUMBER_OF_DEFAULT_JSM_ISSUES;
    }

    @Override
    public int getExpectedSlaFieldsNumber() {
        // Two SLA rows per request including the default one; for example, 3 created requests give
        // (3 + 1) * 2 = 8.
        return (jsmIssues.size() + NUMBER_OF_DEFAULT_JSM_ISSUES) * SLA_FIELDS_PER_ISSUE;
    }

    @Override
    public int getExpectedCustomFieldsNumber() {
        // Seven custom fields per created request plus one for the default request; for example, 3
        // requests give 3 * 7 + 1 = 22.
        return jsmIssues.size() * CUSTOM_FIELDS_PER_ISSUE + NUMBER_OF_DEFAULT_JSM_ISSUE_FIELDS;
    }

    @Override
    public int getExpectedHistoricalItemsNumber() {

        // When the history export is enabled, each created request contributes three changes and
        // each archived one three more. For example, 3 requests with 1 archived give 3 * 3 + 1 * 3
        // = 12. When it is disabled, no history rows are expected.
        if (isIssueHistoryExportFeatureEnabled()) {
            final int numberOfDefaultHistoricalChangesPerIssue = 3;
            final int numberOfStatusChanges = 3;
            final int numberOfAdditionalHistoricalChangesForArchivedIssues =
                    numberOfArchivedIssues * numberOfStatusChanges;
            return (jsmIssues.size() * numberOfDefaultHistoricalChangesPerIssue)
                    + numberOfAdditionalHistoricalChangesForArchivedIssues;
        } else {
            return 0;
        }
    }

    @Override
    public void assertDataAccuracy(
            final List<CsvRecord> exportedIssues,
            final List<CsvRecord> exportedCustomFields,
            final List<CsvRecord> exportedHistoricalItems,
            final int schemaVersion) {

        jsmIssues.forEach(issue -> {
            final JsonPath issueJson = CoreResources.getIssue(issue.getIssueKey());
            // filterCsv narrows the exported issue rows to those for this request's key before
            // they are compared with its JSON.
            doIssueCsvAssertions(issueJson, filterCsv(exportedIssues, issue.getIssueKey()), schemaVersion);

            doCustomFieldAssertionsForJsmIssue(issueJson, exportedCustomFields, schemaVersion);
        });
    }

    public void doCustomFieldAssertionsForJsmIssue(
            final JsonPath issueJson, final List<CsvRecord> exportedCustomFields, int schemaVersion) {
        // Custom-field rows are matched by the numeric issue id from the live JSON, not by the
        // issue key.
        final String issueId = issueJson.getString("id");
        final Set<CsvRecord> exportedIssueFields = getFieldsOfIssue(issueId, exportedCustomFields);

        // Lists orgB before orgA, the reverse of the order in which prepareOrganisations creates
        // them.
        final String expectedOrganisationsJson = "[\"orgB\",\"orgA\"]";

        // Fields with a null expected value are checked by their attached asserter instead of by a
        // fixed string.
        final Set<SimpleCustomField> expectedCustomFields = ImmutableSet.of(
                new SimpleCustomField(issueId, "satisfaction_comment", "Satisfaction comment", EXPECTED_CSAT_COMMENT),
                new SimpleCustomField(issueId, "satisfaction_rating", "Satisfaction rating", EXPECTED_CSAT_RATING),
                new SimpleCustomField(issueId, "satisfaction_scale", "Satisfaction scale", EXPECTED_CSAT_SCALE),
                new SimpleCustomField(
                        issueId,
                        "satisfaction_date",
                        "Satisfaction date",
                        null,
                        getSatisfactionDateAsserter(startTime)),
                new SimpleCustomField(
                        issueId, "customer_request_type", "Customer Request Type", IT_HELP_CUSTOMER_REQUEST_TYPE),
                new SimpleCustomField(
                        issueId,
                        "request_participants",
                        "Request participants",
                        null,
                        JsmCustomFieldsAsserters.getUserListAsserter(schemaVersion, participants)),
                new SimpleCustomField(issueId, "organizations", "Organizations", expectedOrganisationsJson));

        doIssueFieldCsvAssertions(expectedCustomFields, exportedIssueFields);
    }

    private void completeTimeToResolutionSla(String issueKey) {
        jsmResources.performTransitionToDone(issueKey);
    }

    private BiConsumer<String, String> getSatisfactionDateAsserter(Instant startTime) {
        // Ignores the expected argument; it parses the exported value as an ISO offset date-time
        // and asserts that it falls after the given start instant.
        return (actual, expected) -> {
            final TimeZoneManager timeZoneManager = Mockito.mock(TimeZoneManager.class);
            Mockito.when(timeZoneManager.getDefaultTimeZone()).thenReturn(TimeZone.getDefault());
            final Instant creationTime = DateConversionUtil.parseIsoOffsetDatetime(actual);
            Assert.assertTrue(creationTime.isAfter(startTime));
        };
    }

    private void addCSAT(CustomerRequestDTO issue) {
        // A CSAT token is fetched per request and then used, with the project's portal and the
        // reporter, to submit that request's rating.
        final String csatToken = jsmResources.getCSATToken(issue.getIssueKey());
        jsmResources.createCSAT(issue.getIssueKey(), project.getPortalId(), reporter, csatToken);
    }

    private void prepareParticipants() {
        participants = ImmutableList.of(
                User.getInstance(Long.valueOf(allUsers.get(1).getId()), allUsers.get(1).getUsername()),
                User.getInstance(Long.valueOf(allUsers.get(2).getId()), allUsers.get(2).getUsername()));
        requestParticipantsCfId = jsmResources.getParticipantsFieldId();
    }

    private void addParticipants(final CustomerRequestDTO issue) {
        // Maps the participant User objects to their names, the form
        // populateMultiUserSelectorField receives.
        final List<String> participantUsernames =
                participants.stream().map(User::getName).collect(Collectors.toList());
        jsmResources.populateMultiUserSelectorField(requestParticipantsCfId, issue.getIssueKey(), participantUsernames);
    }

    private void prepareOrganisations() {
        final List<String> organizationNames = ImmutableList.of("orgA", "orgB");
        // Organisations are created once per project and then attached to every request in
        // addOrganisations.
        organizationResponses =  jsmResources.createOrganizations(organizationNames, project.getProjectId(), allUsers);
    }

    private void addOrganisations(CustomerRequestDTO issue) {
        jsmResources.populateOrganizationField(issue.getIssueKey(), organizationResponses);
    }
}
