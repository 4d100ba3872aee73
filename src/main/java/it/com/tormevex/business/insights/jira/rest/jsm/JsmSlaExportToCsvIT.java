/*
 * Integration tests that build Jira Service Management SLA scenarios, trigger a data export, and
 * check the issues and sla_cycles CSVs against each issue's live JSON. Each test creates a service
 * desk project with its initial issue archived, adds customer requests, and sometimes creates an
 * SLA. It then drives the requests through transitions and waits for the expected statuses. After
 * that it records a timestamp, triggers the export, and checks the export status details. Finally
 * it groups the exported SLA rows by issue id and hands each group, with that issue's JSON, to
 * doSlaFieldsCsvAssertions. SLAs created by a test are deleted again, in a finally block where one
 * is used.
 */
package it.com.tormevex.business.insights.jira.rest.jsm;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.product.jira.jsm.sla.TimeMetricEntry;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Under JUnit 5, a class-level timeout applies to each test method separately, so each one fails
 * after two minutes.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
public class JsmSlaExportToCsvIT extends JiraIntegrationTestBase {

    @Test
    void triggeringExportWithSlas_shouldProduceValidCsv() {

        // given
        final ProjectResponse project = jsmResources.createItServiceDeskProjectWithInitialIssueArchived(1);
        final String reporter = getRandomAssignableUser().getUsername();
        // Created before the try block so that the finally block can always delete this SLA, even
        // when a later step or assertion fails.
        final TimeMetricEntry slaResponse = jsmResources.createTimeToFirstReactionSLA(project.getProjectKey());
        try {
            final List<CustomerRequestDTO> createdIssues =
                    jsmResources.createRandomCustomerRequests(reporter, project, 2);
            // Only the first of the two requests is commented on, resolved and closed; the second
            // is left untouched, so the export covers both a finished and an open request.
            final CustomerRequestDTO issueWithCompletedSlas = createdIssues.get(0);
            jsmResources.addCommentToIssue("admin", issueWithCompletedSlas.getIssueKey());
            jsmResources.performTransitionToDone(issueWithCompletedSlas.getIssueKey());
            jsmResources.closeIssue(issueWithCompletedSlas.getIssueKey());

            // Waiting for completed SLAs and the Closed status before taking the timestamp keeps
            // those state changes from racing with the export.
            jsmResources.waitForSlasToBeCompleted(issueWithCompletedSlas.getIssueKey());
            jsmResources.waitForIssueStatus(issueWithCompletedSlas.getIssueKey(), "Closed");

            // when
            final Instant timestamp = Instant.now();

            // then
            triggerExportAndAssertWithRetries(() -> {
                // The checks run inside the block given to triggerExportAndAssertWithRetries, so
                // both CSV files are read again within the same block as the status check.
                assertExportStatusDetailsIncludeDefaultJsmFields(timestamp, 2, 7);

                final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
                final List<CsvRecord> exportedSlas = CsvFileHelper.dumpCsvFile(Product.JIRA, "sla_cycles");

                exportedIssues.forEach(issue -> {
                    // Collects the SLA rows whose issue_id equals this issue's id. Objects.equals
                    // treats two missing values as equal rather than throwing.
                    final Set<CsvRecord> slaForThisIssue = exportedSlas.stream()
                            .filter(record -> Objects.equals(record.get("issue_id"), issue.get("id")))
                            .collect(Collectors.toSet());
                    // Reads the issue's current JSON by key, so the SLA rows are compared with the
                    // live server state rather than with values cached by the test.
                    final JsonPath storyIssueJson = CoreResources.getIssue(issue.get("key"));

                    doSlaFieldsCsvAssertions(slaForThisIssue, storyIssueJson, jsmResources);
                });
            });
        } finally {
            // Removing the SLA keeps it from appearing in projects created by later tests.
            jsmResources.deleteSla(slaResponse.getProjectKey(), slaResponse.getId());
        }
    }

    @Test
    void triggeringExportWithDeletedSlas_shouldOnlyExportActiveSlas() {

        // given
        final ProjectResponse project = jsmResources.createItServiceDeskProjectWithInitialIssueArchived(1);
        final String reporter = getRandomAssignableUser().getUsername();

        final TimeMetricEntry timeToFirstReactionSla =
                jsmResources.createTimeToFirstReactionSLA(project.getProjectKey());
        final TimeMetricEntry timeAfterResolutionSla = jsmResources.createTimeAfterResolutionSLA(project.getProjectKey());

        final List<CustomerRequestDTO> createdIssues = jsmResources.createRandomCustomerRequests(reporter, project, 2);

        // The comment is added while both new SLAs still exist; both are then deleted before the
        // export runs.
        jsmResources.addCommentToIssue("admin", createdIssues.get(0).getIssueKey());
        jsmResources.deleteSla(timeToFirstReactionSla.getProjectKey(), timeToFirstReactionSla.getId());
        jsmResources.deleteSla(timeAfterResolutionSla.getProjectKey(), timeAfterResolutionSla.getId());

        // when
        final Instant timestamp = Instant.now();
        // This test triggers the export and waits for it once, with no retry wrapper, so its
        // assertions run a single time against the finished export.
        triggerAndWaitForExport();

        // then
        assertExportStatusDetailsIncludeDefaultJsmFields(timestamp, 2, 4);
        final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
        final List<CsvRecord> exportedSlas = CsvFileHelper.dumpCsvFile(Product.JIRA, "sla_cycles");
        final Set<String> exportedSlasIds =
                exportedSlas.stream().map(x -> x.get("sla_id")).collect(Collectors.toSet());
        // Neither deleted SLA id may appear in the exported sla_id column.
        Assertions.assertThat(exportedSlasIds)
                .doesNotContain(
                        String.valueOf(timeToFirstReactionSla.getId()), String.valueOf(timeAfterResolutionSla.getId()));
        // Exactly two distinct SLA ids are allowed to remain after the two created SLAs are
        // removed.
        Assertions.assertThat(exportedSlasIds).hasSize(2);

        exportedIssues.forEach(issue -> {
            final Set<CsvRecord> slaForThisIssue = exportedSlas.stream()
                    .filter(record -> Objects.equals(record.get("issue_id"), issue.get("id")))
                    .collect(Collectors.toSet());
            final JsonPath storyIssueJson = CoreResources.getIssue(issue.get("key"));

            doSlaFieldsCsvAssertions(slaForThisIssue, storyIssueJson, jsmResources);
        });
    }

    @Test
    void triggeringExportWithMultipleSlaCycles_shouldProduceValidCsv() {

        // given
        setup();
        final ProjectResponse project = jsmResources.createItServiceDeskProjectWithInitialIssueArchived(1);
        final String reporter = getRandomAssignableUser().getUsername();
        final List<CustomerRequestDTO> allIssues = jsmResources.createRandomCustomerRequests(reporter, project, 4);
        // With four requests, size / 2 = 2, so the first two get the repeated cycles and the last
        // two keep a single untouched cycle.
        final List<CustomerRequestDTO> halfOfIssues = allIssues.subList(0, allIssues.size() / 2);

        halfOfIssues.forEach(issue -> {
            jsmResources.performTransitionToDone(issue.getIssueKey());
            jsmResources.performTransitionBackToInProgress(issue.getIssueKey());

            // cycle 2
            jsmResources.performTransitionToDone(issue.getIssueKey());
            jsmResources.performTransitionBackToInProgress(issue.getIssueKey());

            // Waiting for In Progress after the second reopen makes sure both Done / In Progress
            // cycles are recorded before the export.
            jsmResources.waitForIssueStatus(issue.getIssueKey(), "In Progress");
        });

        // when
        final Instant timestamp = Instant.now();

        // then
        triggerExportAndAssertWithRetries(() -> {
            assertExportStatusDetailsIncludeDefaultJsmFields(timestamp, 4, 16);

            final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
            final List<CsvRecord> exportedSlas = CsvFileHelper.dumpCsvFile(Product.JIRA, "sla_cycles");

            exportedIssues.forEach(issue -> {
                final Set<CsvRecord> slaForThisIssue = exportedSlas.stream()
                        .filter(record -> Objects.equals(record.get("issue_id"), issue.get("id")))
                        .collect(Collectors.toSet());

                final JsonPath actualIssueJson = CoreResources.getIssue(issue.get("key"));

                doSlaFieldsCsvAssertions(slaForThisIssue, actualIssueJson, jsmResources);
            });
        });
    }

    @Test
    void triggeringExportWithPausableSlas_shouldProduceValidCsv() {

        // given
        final ProjectResponse project = jsmResources.createItServiceDeskProjectWithInitialIssueArchived(1);
        final String reporter = getRandomAssignableUser().getUsername();
        // No SLA is created for the other tests' pausing scenario; this one adds a
        // time-after-resolution SLA, again deleted in finally.
        final TimeMetricEntry slaResponse = jsmResources.createTimeAfterResolutionSLA(project.getProjectKey());
        try {
            final List<CustomerRequestDTO> allIssues = jsmResources.createRandomCustomerRequests(reporter, project, 4);
            final List<CustomerRequestDTO> halfOfIssues = allIssues.subList(0, allIssues.size() / 2);

            // Every request goes to Done and back once, giving each one a completed cycle followed
            // by an open one.
            allIssues.forEach(issue -> {
                jsmResources.performTransitionToDone(issue.getIssueKey());
                jsmResources.performTransitionBackToInProgress(issue.getIssueKey());
            });

            // Only the first two requests are then resolved again and closed, so the export mixes
            // closed requests with requests still in progress.
            halfOfIssues.forEach(issue -> {
                jsmResources.performTransitionToDone(issue.getIssueKey());
                jsmResources.closeIssue(issue.getIssueKey());
            });
            halfOfIssues.forEach(issue -> {
                jsmResources.waitForSlasToBeCompleted(issue.getIssueKey());
                jsmResources.waitForIssueStatus(issue.getIssueKey(), "Closed");
            });

            // when
            final Instant timestamp = Instant.now();

            // then
            triggerExportAndAssertWithRetries(() -> {
                assertExportStatusDetailsIncludeDefaultJsmFields(timestamp, 4, 22);

                final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
                final List<CsvRecord> exportedSlas = CsvFileHelper.dumpCsvFile(Product.JIRA, "sla_cycles");

                exportedIssues.forEach(issue -> {
                    final Set<CsvRecord> slaForThisIssue = exportedSlas.stream()
                            .filter(record -> Objects.equals(record.get("issue_id"), issue.get("id")))
                            .collect(Collectors.toSet());

                    final JsonPath actualIssueJson = CoreResources.getIssue(issue.get("key"));

                    doSlaFieldsCsvAssertions(slaForThisIssue, actualIssueJson, jsmResources);
                });
            });
        } finally {
            jsmResources.deleteSla(slaResponse.getProjectKey(), slaResponse.getId());
        }
    }

    @Test
    void triggeringExportWithBreachedSlas_shouldProduceValidCsv() {

        // given
        final ProjectResponse project = jsmResources.createItServiceDeskProjectWithInitialIssueArchived(1);
        final String reporter = getRandomAssignableUser().getUsername();
        // Created with createSLAWithGoalTime and the argument 1L; all four requests are then
        // resolved and closed against it.
        final TimeMetricEntry slaResponse = jsmResources.createSLAWithGoalTime(project.getProjectKey(), 1L);
        try {
            final List<CustomerRequestDTO> allIssues = jsmResources.createRandomCustomerRequests(reporter, project, 4);

            allIssues.forEach(issue -> {
                jsmResources.performTransitionToDone(issue.getIssueKey());
                jsmResources.closeIssue(issue.getIssueKey());
            });

            // Runs as a separate loop after all transitions, so every request has been closed
            // before any of the waits begin.
            allIssues.forEach(issue -> {
                jsmResources.waitForSlasToBeCompleted(issue.getIssueKey());
                jsmResources.waitForIssueStatus(issue.getIssueKey(), "Closed");
            });

            // when
            final Instant timestamp = Instant.now();

            // then
            triggerExportAndAssertWithRetries(() -> {
                assertExportStatusDetailsIncludeDefaultJsmFields(timestamp, 4, 16);

                final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
                final List<CsvRecord> exportedSlas = CsvFileHelper.dumpCsvFile(Product.JIRA, "sla_cycles");

                exportedIssues.forEach(issue -> {
                    final Set<CsvRecord> slaForThisIssue = exportedSlas.stream()
                            .filter(record -> Objects.equals(record.get("issue_id"), issue.get("id")))
                            .collect(Collectors.toSet());

                    final JsonPath actualIssueJson = CoreResources.getIssue(issue.get("key"));

                    doSlaFieldsCsvAssertions(slaForThisIssue, actualIssueJson, jsmResources);
                });
            });
        } finally {
            jsmResources.deleteSla(slaResponse.getProjectKey(), slaResponse.getId());
        }
    }
}
