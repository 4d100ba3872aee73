/*
 * Shared setup and verification for Jira export tests. Before each test it makes two assignable
 * users and a project with random ASCII strings of 16 and 256 characters, then creates five tasks
 * marked done and keeps their keys. Subclasses call verifySuccessfulExport with a schema version
 * to run an export and compare its CSV output against those tasks.
 */
package it.com.tormevex.business.insights.jira.rest;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;

import io.restassured.path.json.JsonPath;

import java.time.Instant;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;
import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.BeforeEach;

public abstract class AppsWiringIntegrationTestBase extends JiraIntegrationTestBase {

    /**
     * Filled by prepare before each test and read by verifySuccessfulExport, so the export check
     * relies on that setup having run.
     */
    private Set<String> taskKeys;

    @BeforeEach
    void prepare() {
        prepareAssignableUsers(2);

        User assignee = getRandomAssignableUser();
        User reporter = getRandomAssignableUser();

        JsonPath project = CoreResources.createProject(
            reporter,
            RandomStringUtils.randomAscii(16),
            RandomStringUtils.randomAscii(256)
        );

        taskKeys = createTasksAndMarkThemAsDone(
            5,
            project,
            assignee,
            reporter
        );
    }

    protected void verifySuccessfulExport(int schemaVersion) {
        // Captured before the export starts and passed to every file lookup below.
        Instant timestamp = Instant.now();

        triggerAndWaitForExport(schemaVersion);

        long entityRows = getFileRowCount(timestamp, "issues", "users");
        long otherExportedRows = getFileRowCount(timestamp, "issue_links", "issue_fields", "sla_cycles", "issue_history");
        // Issues and users rows together must cover at least the five created tasks.
        Assertions.assertThat(entityRows).isGreaterThanOrEqualTo(taskKeys.size());
        // Passes the entity row count and the total that adds rows from the related files.
        assertExportStatusDetailsIsProper(entityRows, entityRows + otherExportedRows);

        // Each created issue is fetched over REST and compared with its CSV record for the given
        // schema version.
        taskKeys.forEach(issueKey -> doIssueCsvAssertions(
            CoreResources.getIssue(issueKey),
            CsvFileHelper.findRecordWithKeyInCsvFile(issueKey, Product.JIRA, "issues", timestamp),
            schemaVersion
        ));
    }

}
