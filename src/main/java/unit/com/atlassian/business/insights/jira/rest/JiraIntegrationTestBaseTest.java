/*
 * Checks that the duplicate-record assertion inherited from JiraIntegrationTestBase accepts one
 * sample CSV and rejects another whose records share a field id. Each test reads a classpath CSV
 * resource, parses it with CsvFileHelper, and passes the records to a helper that turns an
 * AssertionError into false.
 */
package unit.com.atlassian.business.insights.jira.rest;

import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

class JiraIntegrationTestBaseTest {

    private static final String SAMPLE_SINGLE_ISSUE_CSV_FILE_PATH = "/csv/issue_fields_job1_sample_single_issue.csv";
    private static final String SAMPLE_DUPLICATE_ISSUE_CSV_FILE_PATH = "/csv/issue_fields_job1_sample_duplicate_field_id.csv";

    @Test
    void assertPasses_whenCsvDataContainsNoDuplicates() throws IOException {
        // The leading slash makes the path resolve from the classpath root rather than this
        // class's package.
        try (InputStream inputStream = getClass().getResourceAsStream(SAMPLE_SINGLE_ISSUE_CSV_FILE_PATH)) {
            List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(inputStream);

            Assertions.assertThat(assertNoDuplicates(exportedCustomFields)).isTrue();
        }
    }

    @Test
    void assertFails_whenCsvDataContainsFieldIdDuplicates() throws IOException {
        try (InputStream inputStream = getClass().getResourceAsStream(SAMPLE_DUPLICATE_ISSUE_CSV_FILE_PATH)) {
            List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(inputStream);

            Assertions.assertThat(assertNoDuplicates(exportedCustomFields)).isFalse();
        }
    }

    // Turns the base class's assertion failure into a boolean result
    private boolean assertNoDuplicates(final List<CsvRecord> exportedCustomFields) {
        try {
            // Copying into a HashSet merges records that are equal by CsvRecord's equals before
            // the check sees them.
            new TempJiraIntegrationTestBase().doDuplicateRecordAssertions(new HashSet<>(exportedCustomFields));
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /**
     * This empty subclass only supplies an instance through which the inherited check is called.
     */
    private static class TempJiraIntegrationTestBase extends JiraIntegrationTestBase {

    }
}
