/*
 * Runs an end-to-end export for each tested schema version and checks the resulting CSV files
 * against data seeded beforehand. Two test cases each create their own data: one for plain issues,
 * and one for Jira Software issues with epics. A single assertion then reads the exported files
 * for the export's timestamp. It runs completeness and accuracy checks over both cases together.
 */
package it.com.tormevex.business.insights.jira.rest.jsw;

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
@DisabledOnOs(OS.WINDOWS)
@Tag("SlowTest")
public class JswExportToCsvDataQualityVerificationIT extends DataQualityVerificationTestBase
{

  private static final int NUMBER_OF_ISSUES_TO_GENERATE = 25;
  private static final int NUMBER_OF_JSW_ISSUES_TO_GENERATE = 10;
  private static final int NUMBER_OF_JSW_EPICS_TO_GENERATE = 4;

  @ParameterizedTest(name = "schemaVersion {0}")
  @MethodSource(value = "it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
  void triggeringAnExportWithCompleteDataset_shouldProduceCorrectCsvOutput(int schemaVersion) throws Throwable
  {
    // The constants above give 25 basic issues, plus 10 software issues and 4 epics. All data is
    // seeded before any export is triggered, so records from both cases are expected in the same
    // export.
    List<DataQualityTestCaseBase> dataQualityTestCases = ImmutableList.of(
        new BasicIssueQualityTestCase(NUMBER_OF_ISSUES_TO_GENERATE),
        new JswQualityTestCase(NUMBER_OF_JSW_ISSUES_TO_GENERATE, NUMBER_OF_JSW_EPICS_TO_GENERATE)
    );
    dataQualityTestCases.forEach(DataQualityTestCaseBase::prepareTestData);

    // The timestamp picks which export's files are read. The issues and issue_fields files are
    // read with the plain dump, while users, issue_history and issue_links use the if-present
    // variant.
    Consumer<Instant> assertion = timestamp -> {
      List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues", timestamp);
      List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields", timestamp);
      List<CsvRecord> exportedUsers = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "users", timestamp);
      List<CsvRecord> historicalItems = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "issue_history", timestamp);
      List<CsvRecord> issueLinks = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA, "issue_links", timestamp);

      // The empty list fills one argument slot, while the other exported files and the schema
      // version are passed as read.
      verifyDataCompleteness(dataQualityTestCases, exportedIssues, exportedCustomFields,
          Collections.emptyList(), historicalItems, issueLinks, exportedUsers, schemaVersion);
      verifyDataAccuracy(dataQualityTestCases, exportedIssues, exportedCustomFields, schemaVersion);
    };

    // The assertion is handed to the base class, which calls it with a timestamp once it has
    // triggered the exports for this schema version.
    triggerExportsThenAssert(assertion, schemaVersion);
  }

}
