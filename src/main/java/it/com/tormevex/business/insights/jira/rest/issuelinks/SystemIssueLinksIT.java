/*
 * Checks that a parent task and its sub-task are exported as a pair of system issue links. The
 * test creates a project, a completed task and a sub-task under it, builds the two rows it
 * expects, runs an export, and compares every exported link with those rows in any order.
 * SystemIssueLinkDocument gives link documents an equality that uses only the two issue ids and
 * the link type name. That lets rows whose type id and link id are not predictable be matched.
 */
package it.com.tormevex.business.insights.jira.rest.issuelinks;

import com.atlassian.business.insights.jira.extract.issuelinks.IssueLinkDocument;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.google.common.collect.ImmutableList;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

public class SystemIssueLinksIT extends JiraIntegrationTestBase {

    @Test
    void exportsCorrectSubtaskIssueLinks() {
        enableIssueLinksExportFeature();

        // The expected rows hold the real issue ids, so they are built from the server before the
        // export starts.
        List<SystemIssueLinkDocument> expected = generateSubtaskIssueLinks();
        triggerAndWaitForSuccessfulExport();
        List<SystemIssueLinkDocument> exportedIssueLinks = getExportedSystemLinks();

        // containsExactlyInAnyOrderElementsOf needs the whole export to be exactly these two rows;
        // any other link in the export fails the test.
        Assertions.assertThat(exportedIssueLinks).containsExactlyInAnyOrderElementsOf(expected);

        disableIssueLinksExportFeature();
    }

    /**
     * Converts every exported row, and each conversion replaces the real link id with
     * DUMMY_LINK_ID.
     */
    public static List<SystemIssueLinkDocument> getExportedSystemLinks() {
        return IssueLinksIT.getExportedIssueLinks()
                .stream()
                .map(SystemIssueLinkDocument::new)
                .collect(Collectors.toList());
    }

    private List<SystemIssueLinkDocument> generateSubtaskIssueLinks() {
        User user = getRandomAssignableUser();
        JsonPath project = CoreResources.createProject(user);
        String issueTask = CoreResources.createTaskAndMarkItAsDone(project, user, user);
        String issueSubTask = createRandomSubTask(project, issueTask);
        long srcId = CoreResources.getIssue(issueTask).getLong("id");
        long destId = CoreResources.getIssue(issueSubTask).getLong("id");

        // The task is the inward issue in the outward row, and the roles are swapped in the inward
        // row. The -1 type id is never compared, so it matches whatever id is exported.
        return ImmutableList.of(
                new SystemIssueLinkDocument(srcId, destId, -1L, "jira_subtask_outward"),
                new SystemIssueLinkDocument(destId, srcId, -1L, "jira_subtask_inward"));
    }

    public static class SystemIssueLinkDocument extends IssueLinkDocument {
        /**
         * Passed to the superclass as the link id of every instance, because the exported link id
         * is not part of the comparison.
         */
        private static final long DUMMY_LINK_ID = 0L;

        public SystemIssueLinkDocument(final IssueLinkDocument src) {
            this(src.getInwardIssueId(), src.getOutwardIssueId(), src.getLinkTypeId(), src.getLinkType());
        }

        public SystemIssueLinkDocument(
                final long inwardIssueId,
                final long outwardIssueId,
                final long linkTypeId,
                @Nonnull final String linkType) {
            super(inwardIssueId, outwardIssueId, linkTypeId, linkType, DUMMY_LINK_ID);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            // The check is against SystemIssueLinkDocument, so a plain IssueLinkDocument is never
            // equal to one of these.
            if (!(o instanceof SystemIssueLinkDocument)) {
                return false;
            }

            // The link type id and the link id are left out of the comparison; only the two issue
            // ids and the type name decide equality.
            IssueLinkDocument that = (IssueLinkDocument) o;
            return getInwardIssueId() == that.getInwardIssueId()
                    && getOutwardIssueId() == that.getOutwardIssueId()
                    && Objects.equals(getLinkType(), that.getLinkType());
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal documents get equal hash
            // codes.
            return Objects.hash(getInwardIssueId(), getOutwardIssueId(), getLinkType());
        }
    }
}
