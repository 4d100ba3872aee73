/*
 * A slow, parameterized data-quality test: for each tested schema version, it fills Jira through a
 * basic-issue test case and a history test case of 20 issues each. It then triggers exports and
 * checks the issues, issue_history and users CSVs of each export for completeness and accuracy.
 * The issue-history export feature is enabled first and disabled as the last step; the whole test
 * is limited to five minutes and is disabled on Windows.
 */
package it.com.tormevex.business.insights.jira.rest.historical;

import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;
import it.com.tormevex.business.insights.jira.rest.DataQualityVerificationTestBase;
import it.com.tormevex.business.insights.jira.rest.core.BasicIssueQualityTestCase;

import java.time.Instant;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static com.atlassian.business.insights.utils.Product.JIRA;
import static java.util.Collections.emptyList;
import static java.util.concurrent.TimeUnit.MINUTES;

@Timeout(value = 5, unit = MINUTES)
@DisabledOnOs(OS.WINDOWS)
@Tag("SlowTest")
public class HistoricalExportToCsvDataQualityVerificationIT extends DataQualityVerificationTestBase
{
    /**
     * Passed to both test cases, so each creates this many issues for its own checks.
     */
    private static final int NUMBER_OF_ISSUES_TO_GENERATE = 20;

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithCompleteDataset_shouldProduceCorrectCsvOutput(final int schemaVersion) throws Throwable
    {
        enableIssueHistoryExportFeature();

        // given
        List<DataQualityTestCaseBase> dataQualityTestCases = ImmutableList
            .of(new BasicIssueQualityTestCase(NUMBER_OF_ISSUES_TO_GENERATE),
                new HistoricalQualityTestCase(NUMBER_OF_ISSUES_TO_GENERATE)
            );
        // All test data is created before any export runs, so every export sees the complete
        // dataset.
        dataQualityTestCases.forEach(DataQualityTestCaseBase::prepareTestData);
        // Receives the timestamp of the export being checked and reads that export's CSV files
        // rather than the latest ones.
        Consumer<Instant> assertion = timestamp ->
        {
            List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(JIRA, "issues", timestamp);
            List<CsvRecord> exportedHistoryItems =
                CsvFileHelper.dumpCsvFile(JIRA, "issue_history", timestamp);
            // The users file is read only if that export produced it; otherwise an empty result
            // goes to the completeness check.
            List<CsvRecord> exportedUsers = CsvFileHelper.dumpCsvFileIfPresent(JIRA, "users", timestamp);

            // Entity kinds this test does not create are passed as empty lists, so only issues,
            // history items and users are checked for completeness.
            verifyDataCompleteness(
                dataQualityTestCases,
                exportedIssues,
                emptyList(),
                emptyList(),
                exportedHistoryItems,
                emptyList(),
                exportedUsers,
                schemaVersion);

            verifyDataAccuracy(
                dataQualityTestCases,
                exportedIssues,
                emptyList(),
                exportedHistoryItems,
                schemaVersion);
        };


        // then
        triggerExportsThenAssert(assertion, schemaVersion);
        disableIssueHistoryExportFeature();
    }
}
