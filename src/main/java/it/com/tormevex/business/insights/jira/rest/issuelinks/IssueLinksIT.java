/*
 * Integration tests checking that issue links created through the REST API show up in the
 * issue_links CSV export. Each test enables the feature flag and links issues with every
 * configured link type. It then exports, parses the CSV rows into IssueLinkDocument objects, and
 * checks both their contents and their count. Each created link is expected as two rows, one per
 * direction. The second test also opts one project out and passes that project's issue ids to the
 * data check.
 */
package it.com.tormevex.business.insights.jira.rest.issuelinks;

import com.atlassian.business.insights.jira.extract.issuelinks.IssueLinkDocument;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.jira.testkit.client.restclient.IssueLinkType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableList;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;
import it.com.tormevex.business.insights.jira.rest.issuelinks.util.IssueLinkAsserters;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

public class IssueLinksIT extends JiraIntegrationTestBase {
    /**
     * Each link appears in the export once from each side, so every created link accounts for two
     * rows.
     */
    private static final int NUM_ISSUE_LINK_DIRECTIONS = 2;

    @Test
    void exportsCorrectIssueLinks_whenFeatureFlagIsEnabled() {
        enableIssueLinksExportFeature();

        long numberOfLinksGenerated = generateIssueLinks();
        triggerAndWaitForSuccessfulExport();
        List<IssueLinkDocument> exportedIssueLinks = getExportedIssueLinks();

        IssueLinkAsserters.assertExportedIssueLinksHaveAccurateData(exportedIssueLinks);
        // With 5 link types, generateIssueLinks returns 5, so 10 exported rows are expected.
        Assertions.assertThat(exportedIssueLinks.size()).isEqualTo(numberOfLinksGenerated * NUM_ISSUE_LINK_DIRECTIONS);

        disableIssueLinksExportFeature();
    }

    @Test
    void onlyExportsIssueLinksForIssuesInNonOptedOutProject_whenProjectIsOptedOut() {
        enableIssueLinksExportFeature();

        User user = getRandomAssignableUser();
        final String ACTIVE_PROJECT_KEY = "AP";
        final String OPTED_OUT_PROJECT_KEY = "OOP";

        JsonPath activeProject = CoreResources.createProject(user, RandomStringUtils.randomAlphabetic(16),
                RandomStringUtils.randomAlphabetic(256), ACTIVE_PROJECT_KEY);
        JsonPath optedOutProject = CoreResources.createProject(
                user, RandomStringUtils.randomAlphabetic(16), RandomStringUtils.randomAlphabetic(256),
                OPTED_OUT_PROJECT_KEY);

        String issue1InActiveProject = CoreResources.createTaskAndMarkItAsDone(activeProject, user, user);
        String issue2InActiveProject = CoreResources.createTaskAndMarkItAsDone(activeProject, user, user);
        String issue1InOptedOutProject = CoreResources.createTaskAndMarkItAsDone(optedOutProject, user, user);
        String issue2InOptedOutProject = CoreResources.createTaskAndMarkItAsDone(optedOutProject, user, user);

        // The same type list is read again inside every generateIssueLinks call, so each of the
        // four calls below creates totalIssueLinkTypes links.
        int totalIssueLinkTypes = CoreResources.getAllIssueLinkTypes().size();
        // Of the four link sets created below, two are counted as exported. Each gives one row per
        // link type in each direction, so 5 types would give 5 × 2 × 2 = 20 rows.
        int nonOptedOutIssueLinkSets = 2;

        generateIssueLinks(issue1InActiveProject, issue1InOptedOutProject);
        generateIssueLinks(issue2InActiveProject, issue1InActiveProject);
        generateIssueLinks(issue1InOptedOutProject, issue1InActiveProject);
        generateIssueLinks(issue2InOptedOutProject, issue1InOptedOutProject);

        // The opt-out is registered after all links exist and before the export, so it decides
        // what this export leaves out.
        addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));

        triggerAndWaitForSuccessfulExport();
        List<IssueLinkDocument> exportedIssueLinks = getExportedIssueLinks();

        // The ids of both opted-out issues are read back so the data check can test exported rows
        // against them.
        List<Long> optedOutIssueIds = ImmutableList.of(
                CoreResources.getIssue(issue1InOptedOutProject).getLong("id"),
                CoreResources.getIssue(issue2InOptedOutProject).getLong("id"));

        IssueLinkAsserters.assertExportedIssueLinksHaveAccurateData(exportedIssueLinks, optedOutIssueIds);
        Assertions.assertThat(exportedIssueLinks.size())
                .isEqualTo((totalIssueLinkTypes * 2) * nonOptedOutIssueLinkSets);

        disableIssueLinksExportFeature();
        // The opt-out is removed after the flag is switched off.
        deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));
    }

    /**
     * Creates two new random tasks and links the first to the second once for each link type.
     */
    private long generateIssueLinks() {
        String issueSrc = createRandomTask();
        String issueDest = createRandomTask();
        return generateIssueLinks(issueSrc, issueDest);
    }

    /**
     * Adds one link from issueSrc to issueDest per configured link type and returns how many links
     * were added.
     */
    private long generateIssueLinks(final String issueSrc, final String issueDest) {
        List<IssueLinkType> issueLinkTypes = CoreResources.getAllIssueLinkTypes();
        issueLinkTypes.forEach(
                linkType -> CoreResources.addIssueLink(issueSrc, issueDest, linkType.name));
        return issueLinkTypes.size();
    }

    /**
     * Reads the issue_links file without a timestamp and converts every row into an
     * IssueLinkDocument.
     */
    public static List<IssueLinkDocument> getExportedIssueLinks() {
        List<CsvRecord> exportedIssueLinksCsv = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_links");
        return exportedIssueLinksCsv.stream()
                .map(IssueLinksIT::parseToIssueLink)
                .collect(Collectors.toList());
    }

    /**
     * Wraps the checked exception from parsing in a RuntimeException, so this method can be used
     * inside stream map calls.
     */
    static IssueLinkDocument parseToIssueLink(final CsvRecord record) throws RuntimeException {
        try {
            return recordToIssueLink(record);
        } catch (final Exception exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * requireNonNull makes a row with no link type name fail with a NullPointerException. The four
     * numeric columns go through getLong.
     */
    protected static IssueLinkDocument recordToIssueLink(final CsvRecord csvRecord)
            throws JsonProcessingException {
        return new IssueLinkDocument(
                csvRecord.getLong("inward_issue_id"),
                csvRecord.getLong("outward_issue_id"),
                csvRecord.getLong("issue_link_type_id"),
                Objects.requireNonNull(csvRecord.get("issue_link_type_name")),
                csvRecord.getLong("issue_link_id"));
    }
}
