/*
 * Checks that enabling issue rank export adds rank rows to the issue_fields CSV for ranked
 * stories. Two stories are created in one software project, put into the same sprint and
 * reordered. A full export is then run, and its rank rows are counted by field id.
 */
package it.com.tormevex.business.insights.jira.rest.jsw;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

public class JswIssueRankIT extends JiraIntegrationTestBase
{

  @Override
  protected void restoreAndInstallDcLicense()
  {
    restoreAndInstallLicense(true, true);
  }

  @Test
  void exportsCorrectNumberOfIssueRanks_whenFeatureFlagIsEnabled()
  {
    // The flag is enabled before the stories are created and ranked, and is disabled again after
    // the assertions.
    enableIssueRankExportFeature();

    // given 2 stories
    User user = getRandomAssignableUser();
    String softwareProject = jswResources.createSoftwareProject(user.getUsername());
    Sprint sprint = jswResources.createSprint("sprint1");
    IssueCreateResponse issueAbove = jswResources.createStory(softwareProject, user.getUsername());
    IssueCreateResponse issueBelow = jswResources.createStory(softwareProject, user.getUsername());

    // assign both stories to sprint
    jswResources.setCustomFieldValue(issueAbove.key, "Sprint", sprint.getId());
    jswResources.setCustomFieldValue(issueBelow.key, "Sprint", sprint.getId());

    // order stories
    CoreResources.changeIssueRank(issueAbove.key, issueBelow.key);

    triggerAndWaitForSuccessfulExport();

    // Keeps only rows whose field_id starts with issue_rank. A row without a field_id maps to
    // false through the Optional instead of failing on startsWith.
    List<CsvRecord> exportedRankCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields")
        .stream()
        .filter(csvRecord -> Optional.ofNullable(csvRecord.get("field_id"))
            .map(fieldId -> fieldId.startsWith("issue_rank"))
            .orElse(false)
        )
        .collect(Collectors.toList());

    List<CsvRecord> bucketFields = exportedRankCustomFields.stream()
        .filter(csvRecord -> "issue_rank_bucket".equals(csvRecord.get("field_id")))
        .collect(Collectors.toList());

    List<CsvRecord> decimalFields = exportedRankCustomFields.stream()
        .filter(csvRecord -> "issue_rank_decimal".equals(csvRecord.get("field_id")))
        .collect(Collectors.toList());

    // Two stories with one bucket row and one decimal row each give 4 rank rows, split 2 and 2
    // below. A rank row with any other issue_rank-prefixed id would raise this count without
    // matching either filter.
    Assertions.assertThat(exportedRankCustomFields).hasSize(4);
    Assertions.assertThat(bucketFields).hasSize(2);
    Assertions.assertThat(decimalFields).hasSize(2);
    disableIssueRankExportFeature();
  }

}
