/*
 * Export check for core issues only. It creates 25 basic tasks, exports them for each schema
 * version, and verifies the issues and issue-fields CSV files. It also passes any users file to
 * the completeness check.
 */
package it.com.tormevex.business.insights.jira.rest.core;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;
import it.com.tormevex.business.insights.jira.rest.DataQualityVerificationTestBase;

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
@DisabledOnOs(OS.WINDOWS)
@Tag("SlowTest")
public class CoreExportToCsvDataQualityVerificationIT extends DataQualityVerificationTestBase {
    private static final int NUMBER_OF_ISSUES_TO_GENERATE = 25;


    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithCompleteDataset_shouldProduceCorrectCsvOutput(final int schemaVersion) throws Throwable {
        // A single basic test case keeps this check free of agile and service-desk data.
        final List<DataQualityTestCaseBase> dataQualityTestCases =
                Collections.singletonList(
                        new BasicIssueQualityTestCase(NUMBER_OF_ISSUES_TO_GENERATE)
                );

        dataQualityTestCases.forEach(DataQualityTestCaseBase::prepareTestData);

        // Reads files by the export timestamp, as the combined export test does, but skips SLA,
        // history and link files.
        Consumer<Instant> assertion = (timestamp) -> {
            final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues", timestamp);
            final List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields", timestamp);
            final List<CsvRecord> exportedUsers = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "users", timestamp);

            // Empty lists take the place of SLA cycles, history and links, whose expected counts
            // are zero for basic tasks.
            verifyDataCompleteness(dataQualityTestCases, exportedIssues, exportedCustomFields, Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), exportedUsers, schemaVersion);
            verifyDataAccuracy(dataQualityTestCases, exportedIssues, exportedCustomFields, schemaVersion);
        };

        // The base class triggers the export for the given schema version and runs the assertion
        // on the result.
        triggerExportsThenAssert(assertion, schemaVersion);
    }
}
