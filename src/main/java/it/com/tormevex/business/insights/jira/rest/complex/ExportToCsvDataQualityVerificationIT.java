/*
 * Builds one combined dataset of service-desk issues with users, basic issues, and agile issues
 * with epics, then triggers an export for each schema version. The exported CSV files are then
 * checked against that data. Test data is created once before any export. The assertion reads six
 * CSV files by timestamp and passes them to the base class's completeness and accuracy checks.
 */
package it.com.tormevex.business.insights.jira.rest.complex;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;
import it.com.tormevex.business.insights.jira.rest.DataQualityVerificationTestBase;
import it.com.tormevex.business.insights.jira.rest.core.BasicIssueQualityTestCase;
import it.com.tormevex.business.insights.jira.rest.jsm.JsmQualityTestCase;
import it.com.tormevex.business.insights.jira.rest.jsw.JswQualityTestCase;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

@Timeout(value = 7, unit = TimeUnit.MINUTES)
@Tag("SlowTest")
public class ExportToCsvDataQualityVerificationIT extends DataQualityVerificationTestBase {
    /**
     * These counts go to the test-case constructors and set how many rows of each kind the checks
     * expect.
     */
    private static final int NUMBER_OF_USER_TO_GENERATE = 35;
    private static final int NUMBER_OF_ISSUES_TO_GENERATE = 25;
    private static final int NUMBER_OF_JSW_EPICS_TO_GENERATE = 4;
    private static final int NUMBER_OF_JSW_ISSUES_TO_GENERATE = 10;
    private static final int NUMBER_OF_JSM_ISSUES_TO_GENERATE = 5;

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithCompleteDataset_shouldProduceCorrectCsvOutput(final int schemaVersion) throws Throwable {
        // Each test case owns its own project and issues and reports its own expected counts, so
        // the checks can add up results across all three.
        final List<DataQualityTestCaseBase> dataQualityTestCases =
                ImmutableList.of(
                        new JsmQualityTestCase(NUMBER_OF_JSM_ISSUES_TO_GENERATE, NUMBER_OF_USER_TO_GENERATE),
                        new BasicIssueQualityTestCase(NUMBER_OF_ISSUES_TO_GENERATE),
                        new JswQualityTestCase(NUMBER_OF_JSW_ISSUES_TO_GENERATE, NUMBER_OF_JSW_EPICS_TO_GENERATE)
                );

        // Data must exist before the export starts, or the export would miss it and the
        // completeness check would fail.
        dataQualityTestCases.forEach(DataQualityTestCaseBase::prepareTestData);

        // The consumer is given the timestamp of a finished export and uses it to find the CSV
        // files written by that export.
        Consumer<Instant> assertion = timestamp -> {
            final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues", timestamp);
            final List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields", timestamp);
            final List<CsvRecord> exportedSlaFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "sla_cycles", timestamp);
            // The IfPresent variant is used for users, history and links, whose files may not be
            // written.
            final List<CsvRecord> exportedUsers = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "users", timestamp);
            final List<CsvRecord> historicalItems = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "issue_history", timestamp);
            final List<CsvRecord> issueLinks = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "issue_links", timestamp);

            // Completeness compares row counts from every file with the totals expected by the
            // test cases.
            verifyDataCompleteness(dataQualityTestCases, exportedIssues, exportedCustomFields, exportedSlaFields, historicalItems, issueLinks, exportedUsers, schemaVersion);
            // Accuracy compares field values, using only the issues and issue-field files.
            verifyDataAccuracy(dataQualityTestCases, exportedIssues, exportedCustomFields, schemaVersion);
        };

        // The base class runs the export for the schema version and then calls the assertion with
        // its timestamp.
        triggerExportsThenAssert(assertion, schemaVersion);
    }
}
