/*
 * Checks that exporting one Jira Software story with a Story Points value produces a matching
 * issues row and exactly one custom field row. Setup creates a software project and a story,
 * exposes Story Points on the project's edit screen and sets it to 2. The assertion then compares
 * the story's REST JSON with its CSV record. It also checks the row counts passed to the export
 * status check.
 */
package it.com.tormevex.business.insights.jira.rest.jsw;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.time.Instant;
import java.util.function.Consumer;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

public class JswExportToCsvIT extends JiraIntegrationTestBase
{

  @BeforeEach
  void prepare()
  {
    // Two assignable users are prepared before each test, giving getRandomAssignableUser a pool
    // for the assignee and the reporter.
    prepareAssignableUsers(2);
  }

  @ParameterizedTest(name = "schemaVersion {0}")
  @MethodSource(value = "it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
  void triggeringAnExportWithJiraSoftwareStory_shouldProduceCsvOutput(int schemaVersion) throws Throwable
  {
    User assignee = getRandomAssignableUser();
    User reporter = getRandomAssignableUser();
    String softwareProjectKey = jswResources.createSoftwareProject(reporter.getUsername());
    IssueCreateResponse storyIssue = jswResources.createStory(softwareProjectKey, assignee.getUsername());
    // Story Points is added to the only tab of the Scrum default issue screen before its value is
    // set on the story. This puts the field on the edit screen when the value is written.
    int editIssueScreenId = CoreResources.findScreen(softwareProjectKey, "Scrum Default Issue Screen");
    CustomFieldResponse storyPointsCustomField = jswResources.getCustomFieldResponse("Story Points").get();
    CoreResources.addFieldToScreen(
        storyPointsCustomField.id,
        editIssueScreenId,
        CoreResources.getOnlyTabOnScreen(editIssueScreenId)
    );
    jswResources.setCustomFieldValue(storyIssue.key, "Story Points", 2);

    Consumer<Instant> assertion = timestamp -> {
      JsonPath storyIssueJson = CoreResources.getIssue(storyIssue.key());
      CsvRecord storyIssueRecord = CsvFileHelper.findRecordWithKeyInCsvFile(storyIssue.key(), Product.JIRA, "issues",
          timestamp);
      doIssueCsvAssertions(storyIssueJson, storyIssueRecord, schemaVersion);

      // Story Points is the only custom field given a value in this test, hence the expected count
      // of 1.
      long issueFieldRowCount = CsvFileHelper.countRecordsInCsvFile(Product.JIRA, "issue_fields", timestamp);
      // Entity rows count the issues and users files. The total passed below adds the rows of the
      // issue_links, issue_fields, sla_cycles and issue_history files.
      long entityRows = getFileRowCount(timestamp, "issues", "users");
      long otherExportedRows = getFileRowCount(timestamp, "issue_links", "issue_fields", "sla_cycles", "issue_history");

      Assertions.assertThat(issueFieldRowCount)
          .as("There should be only one customfield exported")
          .isEqualTo(1L);
      assertExportStatusDetailsIsProper(entityRows, entityRows + otherExportedRows);
    };
    triggerExportsThenAssert(assertion, schemaVersion);
  }

}
