/*
 * Integration tests for exporting archived Jira issues to CSV. Each test creates projects and
 * issues, archives some issues and one project, triggers an export from yesterday onward, and
 * checks which issue keys appear in the issues CSV written after the trigger time. The
 * archived-issue export flag decides whether archived issues and issues in archived projects are
 * exported, and a project opt-out excludes that project's issues even with the flag on. An
 * after-each hook switches the flag off after every test.
 */
package it.com.tormevex.business.insights.jira.rest.archived;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.google.common.collect.ImmutableList;

import helpers.DateTimeUtil;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.function.Consumer;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class ArchivedIssueExportToCsvIT extends JiraIntegrationTestBase
{
    /**
     * Runs after every test, including failed ones, so a flag enabled by one test does not carry
     * into the next.
     */
    @AfterEach
    void resetArchivedFeatureFlag()
    {
        disableArchivedIssueExportFeature();
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringExportForUpdateDateAfterFromDate_shouldExportArchivedIssues_whenExportArchivedFeatureIsEnabled(int schemaVersion)
            throws Throwable
    {
        enableArchivedIssueExportFeature();

        // Two fresh projects: one stays active, and the other is archived only at the end of
        // setup, after its issues have been created.
        String activeProjectKey = prepareProject();
        String archivedProjectKey = prepareProject();

        IssueCreateResponse activeIssueInArchivedProject = prepareIssue(archivedProjectKey);
        IssueCreateResponse archivedIssueInArchivedProject = prepareArchivedIssue(archivedProjectKey);
        IssueCreateResponse archivedIssueInActiveProject = prepareArchivedIssue(activeProjectKey);
        archiveProject(archivedProjectKey);

        // The export from-date is one day back, so issues created moments ago fall inside the
        // exported update range.
        String yesterday = DateTimeUtil.format(DateTimeUtil.nowMinus(1, ChronoUnit.DAYS));

        Consumer<Instant> assertion = timestamp -> {
            // Only this issue's presence is asserted directly; the other two are located by key
            // below, and their rows are compared with the REST view of the same issue.
            Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(
                    Product.JIRA,
                    activeIssueInArchivedProject.key,
                    "issues",
                    timestamp));

            JsonPath activeIssueInArchivedProjectJson = CoreResources.getIssue(activeIssueInArchivedProject.id());
            JsonPath archivedIssueInArchivedProjectJson = CoreResources.getIssue(archivedIssueInArchivedProject.id());
            JsonPath archivedIssueInActiveProjectJson = CoreResources.getIssue(archivedIssueInActiveProject.id());

            CsvRecord activeIssueInArchivedProjectCsv = CsvFileHelper.findRecordWithKeyInCsvFile(
                    activeIssueInArchivedProject.key, Product.JIRA, "issues", timestamp);
            CsvRecord archivedIssueInArchivedProjectCsv = CsvFileHelper.findRecordWithKeyInCsvFile(
                    archivedIssueInArchivedProject.key, Product.JIRA, "issues", timestamp);
            CsvRecord archivedIssueInActiveProjectCsv = CsvFileHelper.findRecordWithKeyInCsvFile(
                    archivedIssueInActiveProject.key, Product.JIRA, "issues", timestamp);

            // Each CSV row is checked against the issue JSON fetched from the REST API for the
            // given schema version. The three rows cover an active issue in an archived project
            // and archived issues in both kinds of project.
            doIssueCsvAssertions(activeIssueInArchivedProjectJson, activeIssueInArchivedProjectCsv, schemaVersion);
            doIssueCsvAssertions(archivedIssueInArchivedProjectJson, archivedIssueInArchivedProjectCsv, schemaVersion);
            doIssueCsvAssertions(archivedIssueInActiveProjectJson, archivedIssueInActiveProjectCsv, schemaVersion);
        };

        // The assertion receives an Instant from triggerExportsThenAssert and uses it to select
        // which CSV files to read.
        triggerExportsThenAssert(yesterday, assertion, schemaVersion);
    }

    @Test
    void triggeringExportForUpdateDateAfterFromDate_shouldNotExportArchivedIssues_whenExportArchivedFeatureIsDisabled()
    {
        // This test never enables the archived-issue flag. An issue in the active project is also
        // created as the one record that must appear.
        String activeProjectKey = prepareProject();
        String archivedProjectKey = prepareProject();

        IssueCreateResponse activeIssueInActiveProject = prepareIssue(activeProjectKey);
        IssueCreateResponse activeIssueInArchivedProject = prepareIssue(archivedProjectKey);
        IssueCreateResponse archivedIssueInArchivedProject = prepareArchivedIssue(archivedProjectKey);
        IssueCreateResponse archivedIssueInActiveProject = prepareArchivedIssue(activeProjectKey);
        archiveProject(archivedProjectKey);
        String yesterday = DateTimeUtil.format(DateTimeUtil.nowMinus(1, ChronoUnit.DAYS));

        // Captured before the export starts, so the CSV lookups below consider only files written
        // by this export or later.
        Instant timestamp = Instant.now();
        triggerAndWaitForSuccessfulExport(yesterday);

        // The active issue in the active project must be exported. All three issues touched by
        // archiving, whether archived themselves or inside the archived project, must be absent.
        Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(
                Product.JIRA,
                activeIssueInActiveProject.key,
                "issues",
                timestamp));
        Assertions.assertFalse(CsvFileHelper.checkRecordPresentInCsvFile(
                Product.JIRA,
                activeIssueInArchivedProject.key,
                "issues",
                timestamp));
        Assertions.assertFalse(CsvFileHelper.checkRecordPresentInCsvFile(
                Product.JIRA,
                archivedIssueInArchivedProject.key,
                "issues",
                timestamp));
        Assertions.assertFalse(CsvFileHelper.checkRecordPresentInCsvFile(
                Product.JIRA,
                archivedIssueInActiveProject.key,
                "issues",
                timestamp));
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void optedOutArchivedProjectsShouldNotGetExported(int schemaVersion) throws Throwable
    {
        enableArchivedIssueExportFeature();
        final User user = getRandomAssignableUser();

        // The keys are fixed strings, reused for issue creation, archiving and the opt-out calls.
        final String ACTIVE_PROJECT_KEY = "AP";
        final String ARCHIVED_OPTED_OUT_PROJECT_KEY = "AOOP";

        CoreResources.createProject(user, RandomStringUtils.randomAlphabetic(16),
                RandomStringUtils.randomAlphabetic(256), ACTIVE_PROJECT_KEY);
        CoreResources.createProject(user, RandomStringUtils.randomAlphabetic(16),
                RandomStringUtils.randomAlphabetic(256), ARCHIVED_OPTED_OUT_PROJECT_KEY);

        IssueCreateResponse activeIssueInArchivedProject = prepareIssue(ARCHIVED_OPTED_OUT_PROJECT_KEY);
        IssueCreateResponse archivedIssueInArchivedProject = prepareArchivedIssue(ARCHIVED_OPTED_OUT_PROJECT_KEY);
        IssueCreateResponse archivedIssueInActiveProject = prepareArchivedIssue(ACTIVE_PROJECT_KEY);

        archiveProject(ARCHIVED_OPTED_OUT_PROJECT_KEY);
        String yesterday = DateTimeUtil.format(DateTimeUtil.nowMinus(1, ChronoUnit.DAYS));

        Consumer<Instant> assertion = timestamp -> {
            // With the project opted out, neither its archived nor its active issue is exported,
            // but an archived issue in the active, non-opted-out project still is.
            Assertions.assertFalse(CsvFileHelper.checkRecordPresentInCsvFile(
                    Product.JIRA,
                    archivedIssueInArchivedProject.key,
                    "issues",
                    timestamp));
            Assertions.assertTrue(CsvFileHelper.checkRecordPresentInCsvFile(
                    Product.JIRA,
                    archivedIssueInActiveProject.key,
                    "issues",
                    timestamp));
            Assertions.assertFalse(CsvFileHelper.checkRecordPresentInCsvFile(
                    Product.JIRA,
                    activeIssueInArchivedProject.key,
                    "issues",
                    timestamp));
        };

        // The opt-out is registered before the export is triggered. It is removed afterwards only
        // if triggerExportsThenAssert returns without throwing.
        addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(ARCHIVED_OPTED_OUT_PROJECT_KEY));
        triggerExportsThenAssert(yesterday, assertion, schemaVersion);
        deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(ARCHIVED_OPTED_OUT_PROJECT_KEY));
    }
}
