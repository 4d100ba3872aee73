/*
 * Prepares a service-desk data set and a plain issue data set, runs an export for each tested
 * schema version, and checks completeness and accuracy of the exported CSVs. Both test cases
 * prepare their data before the export starts. The assertion then loads the issues, fields, SLA
 * cycles, users and history files and hands them, with the test cases, to the base class checks.
 */
package it.com.tormevex.business.insights.jira.rest.jsm;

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

/**
 * Each test method is limited to six minutes, is skipped on Windows and is tagged SlowTest.
 */
@Timeout(value = 6, unit = TimeUnit.MINUTES)
@DisabledOnOs(OS.WINDOWS)
@Tag("SlowTest")
public class JsmExportToCsvDataQualityVerificationIT extends DataQualityVerificationTestBase {

  /**
   * These counts size the generated data passed to the two test case constructors.
   */
  private static final int NUMBER_OF_USER_TO_GENERATE = 35;
  private static final int NUMBER_OF_ISSUES_TO_GENERATE = 25;
  private static final int NUMBER_OF_JSM_ISSUES_TO_GENERATE = 5;

  @ParameterizedTest(name = "schemaVersion {0}")
  @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
  void triggeringAnExportWithCompleteDataset_shouldProduceCorrectCsvOutput(final int schemaVersion) throws Throwable {

    //given
    final List<DataQualityTestCaseBase> dataQualityTestCases = ImmutableList.of(
        new JsmQualityTestCase(NUMBER_OF_JSM_ISSUES_TO_GENERATE, NUMBER_OF_USER_TO_GENERATE),
        new BasicIssueQualityTestCase(NUMBER_OF_ISSUES_TO_GENERATE)
    );
    // Data must exist before the export is triggered, so every case is prepared here first.
    dataQualityTestCases.forEach(DataQualityTestCaseBase::prepareTestData);

    // Receives the export timestamp, used to pick that export's files.
    Consumer<Instant> assertion = (timestamp) -> {
      // Then
      final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA,
                                                         "issues",
                                                         timestamp);
      final List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA,
                                                               "issue_fields",
                                                               timestamp);
      // Loaded without a timestamp, unlike the other files.
      final List<CsvRecord> exportedSlaFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "sla_cycles");


      // Users and history use the IfPresent variant, which tolerates those files not being
      // written.
      final List<CsvRecord> exportedUsers = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA,
                                                                 "users",
                                                                 timestamp);
      final List<CsvRecord> historicalItems = CsvFileHelper.dumpCsvFileIfPresent(Product.JIRA,
                                                                   "issue_history",
                                                                   timestamp);

      // An empty list takes the slot between history items and users.
      verifyDataCompleteness(
          dataQualityTestCases,
          exportedIssues,
          exportedCustomFields,
          exportedSlaFields,
          historicalItems,
          Collections.emptyList(),
          exportedUsers,
          schemaVersion
      );
      verifyDataAccuracy(dataQualityTestCases, exportedIssues, exportedCustomFields, schemaVersion);

    };

    //When
    triggerExportsThenAssert(assertion, schemaVersion);
  }

}
