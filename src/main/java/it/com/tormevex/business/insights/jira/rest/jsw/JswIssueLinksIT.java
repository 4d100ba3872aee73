/*
 * Verifies that linking a task to an epic through the Epic Link field appears in the issue links
 * export as a pair of system links, one per direction. The issue links feature is switched on
 * before the data is created. It is switched off again after the exported links are compared with
 * the expected ones.
 */
package it.com.tormevex.business.insights.jira.rest.jsw;

import com.atlassian.business.insights.utils.user.User;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;
import it.com.tormevex.business.insights.jira.rest.issuelinks.SystemIssueLinksIT;

import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

public class JswIssueLinksIT extends JiraIntegrationTestBase
{

  @Test
  void exportsCorrectSubtaskIssueLinks()
  {
    enableIssueLinksExportFeature();
    // The epic, the task and their link are created before the export is triggered, so they exist
    // when the export runs.
    List<SystemIssueLinksIT.SystemIssueLinkDocument> expected = generateEpicIssueLinks();
    triggerAndWaitForSuccessfulExport();
    List<SystemIssueLinksIT.SystemIssueLinkDocument> exportedIssueLinks = SystemIssueLinksIT.getExportedSystemLinks();
    Assertions.assertThat(exportedIssueLinks).containsExactlyInAnyOrderElementsOf(expected);
    disableIssueLinksExportFeature();
  }

  private List<SystemIssueLinksIT.SystemIssueLinkDocument> generateEpicIssueLinks()
  {
    User user = getRandomAssignableUser();
    String softwareProject = jswResources.createSoftwareProject(user.getUsername());
    IssueCreateResponse epic = jswResources.createEpic(softwareProject, user.getUsername(), "EPIC-1");
    IssueCreateResponse task = coreResources.issues().createIssue(softwareProject,
        RandomStringUtils.randomAlphabetic(100), RandomStringUtils.randomAlphabetic(200),
        user.getUsername(), "High", "Task");
    jswResources.setCustomFieldValue(task.key, "Epic Link", epic.key);
    // One document per direction: task to epic as "has Epic", and epic to task as "is Epic of".
    // Both ids are parsed from the string ids in the create responses.
    return ImmutableList.of(
        new SystemIssueLinksIT.SystemIssueLinkDocument(Long.parseLong(task.id), Long.parseLong(epic.id), -1L, "has Epic"),
        new SystemIssueLinksIT.SystemIssueLinkDocument(Long.parseLong(epic.id), Long.parseLong(task.id), -1L, "is Epic of")
    );
  }

}
