/*
 * Integration test that seeds Jira with service-desk issues (some archived), plain issues and
 * archived plain issues, reindexes, runs an export with archived-issue and issue-history export
 * switched on, and checks the resulting CSV files. All test cases prepare their data first. The
 * assertion lambda then reads the issues, issue_history, issue_fields, sla_cycles and users CSVs
 * written after the export timestamp and passes them to the base class's completeness and accuracy
 * checks. Both feature flags are enabled before data preparation and disabled at the end.
 */
package it.com.tormevex.business.insights.jira.rest.archived;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;
import it.com.tormevex.business.insights.jira.rest.DataQualityVerificationTestBase;
import it.com.tormevex.business.insights.jira.rest.core.BasicIssueQualityTestCase;
import it.com.tormevex.business.insights.jira.rest.jsm.JsmQualityTestCase;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Timeout(value = 5, unit = TimeUnit.MINUTES)
@DisabledOnOs(OS.WINDOWS)
@Tag("SlowTest")
public class ArchivedIssueExportToCsvDataQualityVerificationIT extends DataQualityVerificationTestBase
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchivedIssueExportToCsvDataQualityVerificationIT.class);
    private static final int NUMBER_OF_ACTIVE_ISSUES_TO_GENERATE = 5;
    private static final int NUMBER_OF_ARCHIVED_ISSUES_TO_GENERATE = 15;
    private static final int NUMBER_OF_ACTIVE_JSM_ISSUES_TO_GENERATE = 10;
    private static final int NUMBER_OF_ARCHIVED_JSM_ISSUES = 5;
    private static final int NUMBER_OF_USERS_TO_GENERATE = 4;

    @Test
    void triggeringAnExportWithCompleteDataset_shouldProduceCorrectCsvOutput()
            throws Throwable
    {
        // Schema version 2 is used both to trigger the export and to interpret the CSV columns in
        // the verification calls, so the two stay in step.
        final int schemaVersion = 2;
        enableArchivedIssueExportFeature();
        enableIssueHistoryExportFeature();
        // The list mixes 10 active and 5 archived service-desk issues with 4 users, 5 plain issues
        // and 15 archived issues, so archived and non-archived rows are verified in the same
        // export.
        final List<DataQualityTestCaseBase> dataQualityTestCases = ImmutableList.of(
                new JsmQualityTestCase(NUMBER_OF_ACTIVE_JSM_ISSUES_TO_GENERATE,
                        NUMBER_OF_USERS_TO_GENERATE, NUMBER_OF_ARCHIVED_JSM_ISSUES),
                new BasicIssueQualityTestCase(NUMBER_OF_ACTIVE_ISSUES_TO_GENERATE),
                new ArchivedIssueQualityTestCase(NUMBER_OF_ARCHIVED_ISSUES_TO_GENERATE)
                );

        dataQualityTestCases.forEach(DataQualityTestCaseBase::prepareTestData);
        // Pauses one second after the data is created, then runs a background reindex and blocks
        // until it finishes, before any export is triggered.
        Thread.sleep(1000);
        coreResources.indexing().startInBackground().waitForCompletion();

        Consumer<Instant> assertion = timestamp -> {
            List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(
                    Product.JIRA, "issues", timestamp);
            List<CsvRecord> exportedHistoryItems = CsvFileHelper.dumpCsvFile(
                    Product.JIRA, "issue_history", timestamp);
            List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(
                    Product.JIRA, "issue_fields", timestamp);
            List<CsvRecord> exportedSlaFields = CsvFileHelper.dumpCsvFile(
                    Product.JIRA, "sla_cycles", timestamp);
            // Unlike the other four files, users are read with the if-present variant, so this
            // step tolerates an absent users CSV.
            List<CsvRecord> exportedUsers = CsvFileHelper.dumpCsvFileIfPresent(
                    Product.JIRA, "users", timestamp);

            LOGGER.info(String.format(
                    "SchemaVersion: %d, Export path; %s",
                    schemaVersion,
                    CsvFileHelper.tryGetLatestModifiedCsvAfterTimestamp(
                                    Product.JIRA, "issues", timestamp)
                                 .map(Path::toString)));

            // An empty list fills the one argument position for which this test supplies no
            // exported records.
            verifyDataCompleteness(
                    dataQualityTestCases, exportedIssues, exportedCustomFields,
                    exportedSlaFields, exportedHistoryItems, Collections.emptyList(),
                    exportedUsers, schemaVersion);

            verifyDataAccuracy(
                    dataQualityTestCases, exportedIssues, exportedCustomFields,
                    exportedHistoryItems, schemaVersion);
        };

        triggerExportsThenAssert(assertion, schemaVersion);
        // The flags are switched off only after triggerExportsThenAssert returns without throwing.
        disableArchivedIssueExportFeature();
        disableIssueHistoryExportFeature();
    }
}
