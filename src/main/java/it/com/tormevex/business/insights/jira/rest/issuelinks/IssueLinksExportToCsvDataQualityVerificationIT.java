/*
 * Runs a full export for each tested schema version over data from a basic-issue test case and an
 * issue-link test case, then checks the resulting CSV files for completeness and accuracy. The
 * issue-links feature flag is switched on first and switched off at the end. Each test case
 * prepares its own data before the export is triggered. The assertion consumer reads the exported
 * files for the timestamp it is given and passes them to the shared verification methods in the
 * base class.
 */
package it.com.tormevex.business.insights.jira.rest.issuelinks;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;
import it.com.tormevex.business.insights.jira.rest.DataQualityVerificationTestBase;
import it.com.tormevex.business.insights.jira.rest.core.BasicIssueQualityTestCase;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

@Timeout(value = 5, unit = TimeUnit.MINUTES)
@DisabledOnOs(value = OS.WINDOWS)
@Tag("SlowTest")
public class IssueLinksExportToCsvDataQualityVerificationIT extends DataQualityVerificationTestBase {
    private static final int NUMBER_OF_ISSUES_TO_GENERATE = 20;

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithCompleteDataset_shouldProduceCorrectCsvOutput(final int schemaVersion)
            throws Throwable {
        // Enabled before any data is prepared or exported, so that the export run writes the
        // issue_links file.
        enableIssueLinksExportFeature();
        // Given
        List<DataQualityTestCaseBase> dataQualityTestCases =
                ImmutableList.of(
                        new BasicIssueQualityTestCase(NUMBER_OF_ISSUES_TO_GENERATE),
                        new IssueLinksQualityTestCase(NUMBER_OF_ISSUES_TO_GENERATE));

        // Every test case creates its own project and issues, and all of them must exist before
        // the export below starts.
        dataQualityTestCases
                .forEach(DataQualityTestCaseBase::prepareTestData);

        // When
        triggerAndWaitForExport(schemaVersion);

        // Then
        Consumer<Instant> assertion =
                (Instant timestamp) -> {
                    // dumpCsvFile is used for issues and issue_links because both files must
                    // exist. The users and issue_history files are read with dumpCsvFileIfPresent,
                    // which allows them to be absent.
                    List<CsvRecord> exportedIssues =
                            CsvFileHelper.dumpCsvFile(Product.JIRA, "issues", timestamp);
                    List<CsvRecord> exportedIssueLinksItems =
                            CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_links", timestamp);
                    List<CsvRecord> exportedUsers =
                            CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "users", timestamp);
                    List<CsvRecord> historicalItems =
                            CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "issue_history", timestamp);
                    // Empty lists fill the data slots this run does not produce, so the counts
                    // from the test cases are only checked against the files read above.
                    verifyDataCompleteness(
                            dataQualityTestCases,
                            exportedIssues,
                            Collections.emptyList(),
                            Collections.emptyList(),
                            historicalItems,
                            exportedIssueLinksItems,
                            exportedUsers,
                            schemaVersion);
                    verifyDataAccuracy(
                            dataQualityTestCases,
                            exportedIssues,
                            Collections.emptyList(),
                            historicalItems,
                            exportedIssueLinksItems, schemaVersion);
                };
        // The consumer is handed an export timestamp and reads the files written for it.
        triggerExportsThenAssert(assertion, schemaVersion);
        // Turns the flag back off once the assertions have run.
        disableIssueLinksExportFeature();
    }
}
