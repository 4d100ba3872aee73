/*
 * Runs one `UserExportQualityTestCase` for each tested schema version, checking data completeness
 * and accuracy of the exported issues and users. The test data is prepared first.
 * `triggerExportsThenAssert` then runs the export and passes a timestamp to the assertion, which
 * reads the issues CSV and any users CSV written after that time. All other datasets are passed as
 * empty lists, matching the zero counts the test case expects for them.
 */
package it.com.tormevex.business.insights.jira.rest.user;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableList;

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

/**
 * User export verification tests to be run for each exported schema version.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
@DisabledOnOs(OS.WINDOWS)
@Tag("SlowTest")
public class UserExportToCsvDataQualityVerificationIT extends DataQualityVerificationTestBase
{
    /**
     * For each schema version, the exported Jira users are verified for completeness and accuracy
     * against the expected users.
     * @param schemaVersion export and schema version to be verified
     */
    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExportWithCompleteDataset_shouldProduceCorrectCsvOutput(int schemaVersion) throws Throwable
    {
        // given
        final List<DataQualityTestCaseBase> dataQualityTestCases = ImmutableList.of
                (
                        new UserExportQualityTestCase()
                );

        // when
        dataQualityTestCases.forEach(DataQualityTestCaseBase::prepareTestData);
        // The timestamp comes from `triggerExportsThenAssert` and selects only a users file
        // written after it.
        final Consumer<Instant> assertion = timestamp -> {
            final List<CsvRecord> exportedIssues = getExportedIssues();
            final List<CsvRecord> exportedUsers = getExportedUsers(timestamp);
            // Empty lists stand for custom fields, SLA fields, historical items and issue links,
            // which this test case expects none of.
            verifyDataCompleteness(dataQualityTestCases, exportedIssues, Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), exportedUsers, schemaVersion);
            verifyDataAccuracy(dataQualityTestCases, exportedIssues, Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), exportedUsers, schemaVersion);
        };
        triggerExportsThenAssert(assertion, schemaVersion);
    }

    private List<CsvRecord> getExportedIssues()
    {
        // The issues file is read without a timestamp filter.
        return CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
    }

    private List<CsvRecord> getExportedUsers(final Instant timestamp)
    {
        // When the schema version has no users file, none is written, so an empty list is
        // returned. In that case the test case skips its user assertions.
        if (CsvFileHelper.tryGetLatestModifiedCsvAfterTimestamp(Product.JIRA, "users", timestamp).isPresent())
        {
            return CsvFileHelper.dumpCsvFile(Product.JIRA, "users", timestamp);
        }
        else
        {
            return Collections.emptyList();
        }
    }
}
