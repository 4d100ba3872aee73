/*
 * Tests the CSV export end to end by creating projects and issues through REST helpers, triggering
 * an export, and reading the written CSV files back. The tests check which issue records appear
 * and whether row fields match the issue JSON and the file schema for a given version. Each test
 * creates its data first, then takes an Instant before triggering the export. That Instant is what
 * CsvFileHelper receives to locate records, so it must be captured before the trigger call. Export
 * triggering, waiting and status assertions come from the inherited JiraIntegrationTestBase
 * helpers.
 */
package it.com.tormevex.business.insights.jira.rest.core;

import com.atlassian.business.insights.api.schema.FileSchema;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.google.common.collect.ImmutableList;

import helpers.DateTimeUtil;
import helpers.SchemaProvider;

import io.restassured.path.json.JsonPath;
import io.restassured.response.Response;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Tests are disabled on Windows by the OS condition, so none of these exports run there.
 */
@ExtendWith(MockitoExtension.class)
@DisabledOnOs(OS.WINDOWS)
public class ExportToCsvIT extends JiraIntegrationTestBase {

    @BeforeEach
    void prepare() {
        // Two assignable users are prepared before every test so getRandomAssignableUser has users
        // to pick from when choosing assignee and reporter.
        prepareAssignableUsers(2);
    }

    /**
     * Runs once per schema version supplied by IntegrationTestBase#testedSchemaVersions, and that
     * number is passed through to the export and to the row assertions.
     */
    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithTrickyData_shouldProduceCsvOutput(int schemaVersion) throws Throwable {
        //given
        //stress tests - mainly for characters that should be escaped
        String trickyName = randomWithoutControlChars(16);
        // The description joins three random chunks of 64, 64 and 500 characters with newlines, so
        // a multi-line field of about 630 characters must survive CSV quoting and escaping.
        String trickyDescription = randomWithoutControlChars(64)
                + "\n" + randomWithoutControlChars(64)
                + "\n" + randomWithoutControlChars(500);
        // Assignee and reporter are drawn independently, so they may be the same user.
        User assignee = getRandomAssignableUser();
        User reporter = getRandomAssignableUser();
        JsonPath project = CoreResources.createProject(reporter, trickyName, trickyDescription);
        // Five done tasks are created in the tricky project, giving the export extra issue and
        // history rows besides the subtask under test.
        Set<String> randomIssues = createTasksAndMarkThemAsDone(5, project, assignee, reporter);
        // findAny on the five-element set always yields a value, which is why get() on the next
        // line does not throw.
        Optional<String> randomParentTask = randomIssues.stream().findAny();
        String issueId = CoreResources.createSubTask(project, assignee, reporter, trickyDescription, randomParentTask.get());
        JsonPath issueJson = CoreResources.getIssue(issueId);
        // The checks are wrapped in a Consumer so triggerExportsThenAssert can run the export and
        // hand each export's Instant to the same assertions.
        Consumer<Instant> assertion = timestamp -> {
            CsvRecord issueRecord =
                    CsvFileHelper.findRecordWithKeyInCsvFile(issueId, Product.JIRA, "issues", timestamp);
            doIssueCsvAssertions(issueJson, issueRecord, schemaVersion);
            // Entity rows are issues plus users. Total rows add the four other files, so 12 entity
            // rows plus 40 others expects 12 and 52 in the status details.
            long entityRows = getFileRowCount(timestamp, "issues", "users");
            long otherExportedRows = getFileRowCount(timestamp, "issue_links", "issue_fields", "sla_cycles", "issue_history");
            assertExportStatusDetailsIsProper(entityRows, entityRows + otherExportedRows);
        };
        triggerExportsThenAssert(assertion, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithAnIssueInProgress_shouldMatchExpectations(int schemaVersion) {
        //given
        String issueKey = createRandomTask();
        // The transition happens before the timestamp and the export, so the exported row must
        // already show the In Progress state.
        CoreResources.transitionIssue(issueKey, "In Progress");
        Instant timestamp = Instant.now();

        //when
        triggerAndWaitForSuccessfulExport(schemaVersion);

        //then
        CsvRecord issueRecord =
                CsvFileHelper.findRecordWithKeyInCsvFile(issueKey, Product.JIRA, "issues", timestamp);
        // Issue JSON is fetched after the export, so the CSV row is compared with the issue's
        // state at that point.
        JsonPath issueJson = CoreResources.getIssue(issueKey);
        doIssueCsvAssertions(issueJson, issueRecord, schemaVersion);
    }

    @Test
    void triggeringAnExportWithFromDateInTheFuture_shouldReturnBadRequest() {
        //given
        createRandomTask();
        // The from date is one day ahead of now, formatted as an ISO offset date-time in UTC.
        // assertFutureExportFromDate checks the response to that request.
        String tomorrow = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                ZonedDateTime.ofInstant(Instant.now().plus(1, ChronoUnit.DAYS), ZoneOffset.UTC));

        //when
        Response response = triggerExport(tomorrow, "false", "1");

        //then
        assertFutureExportFromDate(response);
    }

    @Test
    void triggeringExportForUpdateDateAfterFromDate_shouldExportEntity() {
        //given
        String projectKey = prepareProject();
        // A freshly created issue has an update time of now, which is later than yesterday's from
        // date, so the export must include it.
        IssueCreateResponse issue = prepareIssue(projectKey);
        String yesterday = DateTimeUtil.format(DateTimeUtil.nowMinus(1, ChronoUnit.DAYS));
        Instant timestamp = Instant.now();

        //when
        triggerAndWaitForSuccessfulExport(yesterday);

        //then
        Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, issue.key, "issues", timestamp));
    }

    @Test
    void triggeringExportForUpdateDateAfterFromDate_shouldExportArchivedIssues() {
        //given
        enableArchivedIssueExportFeature();
        // Archiving happens only after all three issues exist, which covers an active and an
        // archived issue in an archived project plus an archived issue in an active project.
        String activeProjectKey = prepareProject();
        String archivedProjectKey = prepareProject();
        IssueCreateResponse activeIssueInArchivedProject = prepareIssue(archivedProjectKey);
        IssueCreateResponse archivedIssueInArchivedProject = prepareArchivedIssue(archivedProjectKey);
        IssueCreateResponse archivedIssueInActiveProject = prepareArchivedIssue(activeProjectKey);
        archiveProject(archivedProjectKey);
        String yesterday = DateTimeUtil.format(DateTimeUtil.nowMinus(1, ChronoUnit.DAYS));
        Instant timestamp = Instant.now();

        //when
        triggerAndWaitForSuccessfulExport(yesterday);

        //then
        Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, activeIssueInArchivedProject.key, "issues",
                timestamp));
        // The feature is disabled after these assertions, so if one fails, the disable call below
        // is not reached.
        Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, archivedIssueInArchivedProject.key, "issues",
                timestamp));
        Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, archivedIssueInActiveProject.key, "issues",
                timestamp));

        //cleanup
        disableArchivedIssueExportFeature();
    }

    @Test
    void triggeringExportForUpdateDateBeforeFromDate_shouldNotExportEntity() {
        //given
        String projectKey = prepareProject();
        IssueCreateResponse issue = prepareIssue(projectKey);
        // Moving the issue's update time back 30 days puts it before yesterday's from date, so the
        // export must leave it out. The plain wait variant is used, which does not require a
        // successful run.
        coreResources.issues().changeUpdated(issue.key, DateTimeUtil.nowMinus(30, ChronoUnit.DAYS));
        String yesterday = DateTimeUtil.format(DateTimeUtil.nowMinus(1, ChronoUnit.DAYS));
        Instant timestamp = Instant.now();

        //when
        triggerAndWaitForExport(yesterday);

        //then
        Assertions.assertFalse(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, issue.key, "issues", timestamp));
    }

    @Test
    void triggeringExportForUpdateDateAfterFromDateYearAgo_shouldExportEntity() {
        //given
        String projectKey = prepareProject();
        IssueCreateResponse issue = prepareIssue(projectKey);
        // An update 60 days ago still lies after a from date 365 days back, so this issue must be
        // exported.
        coreResources.issues().changeUpdated(issue.key, DateTimeUtil.nowMinus(60, ChronoUnit.DAYS));
        String yearAgo = DateTimeUtil.format(DateTimeUtil.nowMinus(365, ChronoUnit.DAYS));
        Instant timestamp = Instant.now();

        //when
        triggerAndWaitForSuccessfulExport(yearAgo);

        //then
        Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, issue.key, "issues", timestamp));
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithNoIssues_shouldProduceCsvOutput(int schemaVersion) {
        //given
        Instant timestamp = Instant.now();

        //when
        triggerAndWaitForSuccessfulExport(schemaVersion);

        //then
        long issueCount = CsvFileHelper.countRecordsInCsvFile(Product.JIRA, "issues", timestamp);
        // No issues are created in this test, so the issues file must hold zero records but still
        // be written with headers.
        assertThat(issueCount).isEqualTo(0);

        List<String> headers = CsvFileHelper.getCsvFileHeaderNames(Product.JIRA, "issues", timestamp);
        Optional<FileSchema> fileSchema = SchemaProvider.getFileSchemaForProduct(Product.JIRA, schemaVersion, "issues");
        assertThat(fileSchema.isPresent()).isTrue();
        Map<String, String> schemaFields = fileSchema.get().getFields();
        Collection<String> schemaHeaders = schemaFields.values();
        // Headers must equal the schema's field values in the same order, because
        // containsExactlyElementsOf is order-sensitive.
        assertThat(schemaHeaders).containsExactlyElementsOf(headers);

        long numberOfRecords = CsvFileHelper.countRecordsInCsvFile(Product.JIRA, "issue_fields", timestamp);

        long userCount = CsvFileHelper.countRecordsInCsvFile(Product.JIRA, "users", timestamp);
        // Entities count issues plus users. Written rows also include issue_fields records, so 0
        // issues, 3 users and 5 field rows expect 3 and 8.
        assertExportStatusDetailsIsProper(issueCount + userCount, issueCount + numberOfRecords + userCount);
    }

    @Test
    void triggeringAnExportWithFromDate_shouldTruncateFromDate() {
        //given
        Instant fromDate = Instant.now();

        //when and then
        verifyFromDateNormalized(fromDate, triggerAndWaitForExport(fromDate));
    }

    @Test
    void triggeringExportWithOptedOutProjects_shouldExcludeThemFromExport() {
        //given
        User user = getRandomAssignableUser();
        // Fixed project keys are used, so these projects cannot already exist when this test runs.
        String ACTIVE_PROJECT_KEY = "AP";
        String OPTED_OUT_PROJECT_KEY = "OOP";
        String OPTED_OUT_PROJECT_2_KEY = "OOPP";
        CoreResources.createProject(user, RandomStringUtils.randomAlphabetic(16),
                RandomStringUtils.randomAlphabetic(256), ACTIVE_PROJECT_KEY);

        CoreResources.createProject(user, RandomStringUtils.randomAlphabetic(16),
                RandomStringUtils.randomAlphabetic(256), OPTED_OUT_PROJECT_KEY);
        JsonPath optedOutProject2 = CoreResources.createProject(user, RandomStringUtils.randomAlphabetic(16),
                RandomStringUtils.randomAlphabetic(256), OPTED_OUT_PROJECT_2_KEY);

        IssueCreateResponse activeIssue = prepareIssue(ACTIVE_PROJECT_KEY);
        IssueCreateResponse optedOutIssue = prepareIssue(OPTED_OUT_PROJECT_KEY);
        IssueCreateResponse optedOutIssue2 = prepareIssue(OPTED_OUT_PROJECT_2_KEY);

        // One project is opted out by key and the other by the id from its create response, so
        // both identifier forms are exercised in one call.
        addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY, optedOutProject2.getString("id")));

        //when
        triggerAndWaitForSuccessfulExport();

        //then
        Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, activeIssue.key, "issues", Instant.EPOCH));
        Assertions.assertFalse(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, optedOutIssue.key, "issues", Instant.EPOCH));
        // These lookups pass Instant.EPOCH rather than a timestamp taken before the export. The
        // opt-out entities are deleted afterwards only when all three assertions pass.
        Assertions.assertFalse(CsvFileHelper.checkRecordPresentInCsvFile(Product.JIRA, optedOutIssue2.key, "issues", Instant.EPOCH));

        //cleanup
        deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY, optedOutProject2.getString("id")));
    }

}
