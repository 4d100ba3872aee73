/*
 * Builds Jira Service Management data (IT service desk projects, customer requests, CSAT
 * responses, request participants and organizations), runs a data export for each tested schema
 * version, and checks the exported "issues" and "issue_fields" CSV files. Each test sets up its
 * data, then passes a callback to triggerExportAndAssertWithRetries from the base class together
 * with the schema version. For every exported issue, the test picks the expected custom-field set
 * by matching the CSV "id" against the IDs of the requests it created, and expects an empty set
 * for any other issue. doCsvAssertions then compares that set with the issue_fields rows.
 */
package it.com.tormevex.business.insights.jira.rest.jsm;

import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.atlassian.business.insights.jira.extract.customfields.jsm.entity.User;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import helpers.SimpleCustomField;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;
import it.com.tormevex.business.insights.jira.rest.jsm.util.JsmCustomFieldsAsserters;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

/**
 * Class-level timeout: each test method, including its export runs and retries, must finish within
 * two minutes.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
public class JsmIssueFieldsExportToCsvIT extends JiraIntegrationTestBase
{
    /**
     * Request type used to create every request in these tests; getCustomerRequestTypeField
     * expects the same text as a separate literal, so the two must be kept in sync.
     */
    private static final String IT_HELP_CUSTOMER_REQUEST_TYPE = "Get IT help";

    /**
     * Runs once for each value from IntegrationTestBase#testedSchemaVersions, and the version
     * appears in the test name.
     */
    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithSatisfactionFields_shouldProduceValidSatisfactionCustomField(int schemaVersion)
    {
        // Arrange
        ProjectResponse project = jsmResources.createItServiceDeskProject(1);
        // Takes the first assignable user as reporter, so at least one assignable user must exist.
        String reporter = getAllAssignableUsers().get(0).getUsername();
        // Captured before the requests and CSAT responses are created, so every exported
        // satisfaction date should be at or after it.
        Instant startTime = Instant.now();
        List<CustomerRequestDTO> createdIssues = jsmResources.createRandomCustomerRequests(reporter, project, IT_HELP_CUSTOMER_REQUEST_TYPE, 2);
        createdIssues.forEach(x ->
        {
            // Each request's CSAT token is fetched first because createCSAT needs it to submit the
            // rating for that issue.
            String csatToken = jsmResources.getCSATToken(x.getIssueKey());
            jsmResources.createCSAT(x.getIssueKey(), project.getPortalId(), reporter, csatToken);
        });

        // Act
        triggerExportAndAssertWithRetries(
            () -> assertExportStatusDetailsIncludeDefaultJsmFields(startTime ,3, 14),
            schemaVersion
        );

        // Assert
        List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
        // Both files are read after the export callback has returned, outside the retried block,
        // so the checks below run once against the final export.
        List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields");

        final String expectedCommentVal = "comment by jsd integration test";
        // Rating and scale are compared as strings, so a rating of 4 on a 5-point scale is "4" and
        // "5".
        final String expectedRatingVal = "4";
        final String expectedScaleVal = "5";

        // Goes over every exported issue, including issues this test did not create.
        exportedIssues.forEach(issue -> {
            // Arrange
            String issueId = issue.get("id");
            // CSV ids are strings, so each created request's numeric id goes through
            // String.valueOf before comparing; for example, id 10042 matches the row whose "id" is
            // "10042".
            boolean issueHasSatisfactionField = createdIssues.stream().anyMatch(x -> String.valueOf(x.getIssueId()).equals(issueId));
            // The satisfaction date has no fixed expected value because it depends on when the
            // CSAT was submitted, so it gets a null value plus a custom asserter.
            Set<SimpleCustomField> expectedCustomFields  = issueHasSatisfactionField ?
            ImmutableSet.of(
                new SimpleCustomField(issueId, "satisfaction_comment", "Satisfaction comment", expectedCommentVal),
                new SimpleCustomField(issueId, "satisfaction_rating", "Satisfaction rating", expectedRatingVal),
                new SimpleCustomField(issueId, "satisfaction_scale", "Satisfaction scale", expectedScaleVal),
                new SimpleCustomField(issueId, "satisfaction_date", "Satisfaction date", null, getSatisfactionDateAsserter(startTime)),
                getCustomerRequestTypeField(issueId)
            ) : Collections.emptySet();

            // Act & Assert
            doCsvAssertions(issue, exportedCustomFields, expectedCustomFields, schemaVersion);
        });
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithRequestParticipants_shouldProduceValidCsv(int schemaVersion)
    {
        // Arrange
        ProjectResponse project = jsmResources.createItServiceDeskProject(3);
        // Indexes 0, 1 and 2 are used, so at least three assignable users are needed: one reporter
        // and two participants.
        String reporter = getAllAssignableUsers().get(0).getUsername();
        UserDTO participant1 = getAllAssignableUsers().get(1);
        UserDTO participant2 = getAllAssignableUsers().get(2);
        List<String> participants = ImmutableList.of(participant1.getUsername(), participant2.getUsername());
        // The request participants field id is looked up at runtime and then used to fill the same
        // two users into each created request.
        Long requestParticipantsCfId = jsmResources.getParticipantsFieldId();

        List<CustomerRequestDTO> createdIssues = jsmResources.createRandomCustomerRequests(reporter, project, IT_HELP_CUSTOMER_REQUEST_TYPE, 2);
        createdIssues.forEach(x -> jsmResources.populateMultiUserSelectorField(requestParticipantsCfId, x.getIssueKey(), participants));

        // Taken after the setup, unlike the satisfaction test, and passed to the export status
        // check.
        Instant startTime = Instant.now();

        // Here the CSV dumps and checks sit inside the callback, so they run together with each
        // export attempt.
        triggerExportAndAssertWithRetries(
            () -> {
                // Act
                assertExportStatusDetailsIncludeDefaultJsmFields(startTime, 3, 8);

                // Assert
                List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
                List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields");
                // UserDTO ids are strings and are parsed with Long.valueOf; a non-numeric id would
                // throw NumberFormatException before any assertion runs.
                List<User> expectedVal = ImmutableList.of(
                    User.getInstance(Long.valueOf(participant1.getId()), participant1.getUsername()),
                    User.getInstance(Long.valueOf(participant2.getId()), participant2.getUsername())
                );

                exportedIssues.forEach(issue -> {
                    final String issueId = issue.get("id");
                    boolean issueHasParticipantField = createdIssues.stream().anyMatch(x -> String.valueOf(x.getIssueId()).equals(issueId));
                    // The list asserter depends on schemaVersion, so the format of the user list
                    // can differ between schema versions.
                    Set<SimpleCustomField> expectedCustomFields = issueHasParticipantField ?
                        ImmutableSet.of(
                            new SimpleCustomField(issueId, "request_participants", "Request participants", null, JsmCustomFieldsAsserters.getUserListAsserter(schemaVersion, expectedVal)),
                            getCustomerRequestTypeField(issueId)
                        ) : Collections.emptySet();

                    doCsvAssertions(issue, exportedCustomFields, expectedCustomFields, schemaVersion);
                });
            },
            schemaVersion);

    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithOrganizations_shouldProduceValidCsv(int schemaVersion)
    {
        // Arrange
        Instant timestamp = Instant.now();

        // The timestamp above is taken before any setup, so the status check covers all entities
        // created in this test.
        ProjectResponse project = jsmResources.createItServiceDeskProject(3);
        List<String> organizationNames = ImmutableList.of("orgA", "orgB");

        List<UserDTO> allUsers = getAllAssignableUsers();
        String reporter = allUsers.get(0).getUsername();

        // Creates both organizations in the project with all assignable users.
        List<OrganizationSetupDataResponse> organizationResponses = jsmResources.createOrganizations(organizationNames, project.getProjectId(), allUsers);
        List<CustomerRequestDTO> createdIssuesWithOrganizations = jsmResources.createRandomCustomerRequests(reporter, project, IT_HELP_CUSTOMER_REQUEST_TYPE, 2);
        // Adds both organizations to each of the first two requests only.
        createdIssuesWithOrganizations.forEach(issue -> jsmResources.populateOrganizationField(issue.getIssueKey(), organizationResponses));

        // request without organizations - control group
        jsmResources.createRandomCustomerRequests(reporter, project, IT_HELP_CUSTOMER_REQUEST_TYPE, 2);

        // Act
        triggerExportAndAssertWithRetries(
            () -> {
                // This first export only checks the status details; the CSV content is checked in
                // the second export below.
                assertExportStatusDetailsIncludeDefaultJsmFields(timestamp, 5, 12);
            },
            schemaVersion
        );

        // Assert
        triggerExportAndAssertWithRetries(
            () -> {
                List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
                List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields");
                // Expected as exact JSON array text with orgB before orgA, which is the reverse of
                // the order in organizationNames.
                String expectedVal = "[\"orgB\",\"orgA\"]";

                exportedIssues.forEach(issue -> {
                    final String issueId = issue.get("id");
                    // Requests in the control group are not in createdIssuesWithOrganizations, so
                    // they expect an empty set.
                    boolean issueHasOrganizationField = createdIssuesWithOrganizations.stream().anyMatch(x -> String.valueOf(x.getIssueId()).equals(issueId));
                    Set<SimpleCustomField> expectedCustomFields = issueHasOrganizationField ?
                                                                  ImmutableSet.of(
                                                                      new SimpleCustomField(issueId, "organizations", "Organizations", expectedVal),
                                                                      getCustomerRequestTypeField(issueId)
                                                                  ) : Collections.emptySet();

                    doCsvAssertions(issue, exportedCustomFields, expectedCustomFields, schemaVersion);
                });

        }, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithCustomerRequestTypeFields_shouldProduceValidCustomerRequestTypeCustomField(int schemaVersion)
    {
        // Arrange
        ProjectResponse project = jsmResources.createItServiceDeskProject(1);
        String reporter = getAllAssignableUsers().get(0).getUsername();
        jsmResources.createRandomCustomerRequests(reporter, project, IT_HELP_CUSTOMER_REQUEST_TYPE, 2);

        Instant timestamp = Instant.now();
        triggerExportAndAssertWithRetries(
            () -> {
                // Act
                int entities = 3 + getFileRowCount(timestamp, "users");
                long otherExportedRows = getFileRowCount(timestamp, "issue_links", "issue_fields", "sla_cycles", "issue_history");
                assertExportStatusDetailsIsProper(entities, entities + otherExportedRows);

                // Assert
                List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
                List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields");

                exportedIssues.forEach(issue -> {
                    final String issueId = issue.get("id");
                    // No id matching is done here: every exported issue must carry exactly the
                    // "Get IT help" request type field, so any other exported issue would fail.
                    Set<SimpleCustomField> expectedCustomFields = ImmutableSet.of(getCustomerRequestTypeField(issueId));

                    doCsvAssertions(issue, exportedCustomFields, expectedCustomFields, schemaVersion);
                });
            },
            schemaVersion
        );
    }

    /**
     * Returns a check that ignores the expected argument and only requires the exported date to be
     * at or after the start time.
     */
    private BiConsumer<String, String> getSatisfactionDateAsserter(Instant startTime) {
        return (actual, expected) -> {
            TimeZoneManager timeZoneManager = Mockito.mock(TimeZoneManager.class);
            Mockito.when(timeZoneManager.getDefaultTimeZone()).thenReturn(TimeZone.getDefault());
            // The exported value must parse as an ISO date-time with an offset; otherwise parsing
            // fails the test.
            Instant creationTime = DateConversionUtil.parseIsoOffsetDatetime(actual);
            // The start time is cut down to whole seconds so that an exported value with second
            // precision still passes; for example, a start at 10:00:05.700 accepts 10:00:05.
            MatcherAssert.assertThat(creationTime, Matchers.greaterThanOrEqualTo(startTime.truncatedTo(ChronoUnit.SECONDS)));
        };
    }

    private SimpleCustomField getCustomerRequestTypeField(String issueId)
    {
        // Expected customer request type entry for the given issue, with the request type name as
        // a plain value.
        return new SimpleCustomField(issueId, "customer_request_type", "Customer Request Type", "Get IT help");
    }
}
