/*
 * A data quality test case that creates issues in a new project and joins them in a ring of links.
 * It predicts how many rows the issue_links and issue_history exports should hold, then checks the
 * exported links. prepareTestData must run first, because issues is set there. Only the
 * five-argument assertDataAccuracy is usable; the four-argument form throws.
 */
package it.com.tormevex.business.insights.jira.rest.issuelinks;

import com.atlassian.business.insights.jira.extract.issuelinks.IssueLinkDocument;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.IssueLinkType;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;
import it.com.tormevex.business.insights.jira.rest.issuelinks.util.IssueLinkAsserters;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.assertj.core.api.Assertions;

public class IssueLinksQualityTestCase extends DataQualityTestCaseBase {
    private final int numberOfIssues;

    private final int numberOfLinks;

    private List<IssueCreateResponse> issues;

    public IssueLinksQualityTestCase(int numberOfIssues) {
        this.numberOfIssues = numberOfIssues;
        // making sure that we have some issues with some links
        this.numberOfLinks = (numberOfIssues == 1) ? 0 : numberOfIssues;
    }

    @Override
    public void prepareTestData() {
        String projectKey = prepareProject();
        prepareAssignableUsers(4);
        issues = createRandomIssues(projectKey, "Task", numberOfIssues);
        generateIssueLinks(issues, numberOfLinks);
    }

    @Override
    public int getExpectedIssuesNumber() {
        return issues.size();
    }

    @Override
    public int getExpectedCustomFieldsNumber() {
        // this tests case has no custom fields
        return 0;
    }

    @Override
    public int getExpectedSlaFieldsNumber() {
        // this tests case has no SLAs
        return 0;
    }

    @Override
    public int getExpectedIssueLinksItemsNumber() {
        // Each link is exported as two rows, one per direction, so 20 links give 40 rows.
        return numberOfLinks * 2;
    }

    @Override
    public int getExpectedHistoricalItemsNumber() {
        // Two history items per link are expected only while the issue history export is switched
        // on; otherwise none are expected.
        if (isIssueHistoryExportFeatureEnabled()) {
            return numberOfLinks * 2;
        }
        return 0;
    }

    @Override
    public void assertDataAccuracy(
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            int schemaVersion) {
        // Always throws, so the harness must call the overload that also receives the issue-link
        // rows.
        throw new RuntimeException("Not supported");
    }

    @Override
    public void assertDataAccuracy(
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            List<CsvRecord> exportedIssueLinksItems,
            int schemaVersion) {
        // Rows are parsed with the same mapping IssueLinksIT uses, so a missing link type name
        // fails here as a RuntimeException.
        List<IssueLinkDocument> exportedLinks = exportedIssueLinksItems.stream()
                .map(IssueLinksIT::parseToIssueLink)
                .collect(Collectors.toList());

        Assertions.assertThat(exportedLinks).hasSize(numberOfLinks * 2);

        IssueLinkAsserters.assertExportedIssueLinksHaveAccurateData(exportedLinks);

        // Every exported row must carry all five headers listed in getIssueLinkHeaders.
        exportedIssueLinksItems.forEach(issueLink ->
                CommonAssertions.assertAllHeadersArePresent(issueLink, getIssueLinkHeaders()));
    }

    private List<String> getIssueLinkHeaders() {
        return ImmutableList.<String>builder()
                .add("inward_issue_id")
                .add("outward_issue_id")
                .add("issue_link_type_id")
                .add("issue_link_type_name")
                .add("issue_link_id")
                .build();
    }

    /**
     * Link i goes from issue i to issue i + 1, and the last issue wraps back to the first. Link
     * types are taken in turn: with 20 issues and 6 types, link 19 goes from issue 19 to issue 0
     * using type 19 % 6 = 1. With zero issues, numberOfLinks is also zero, so the modulo by
     * issues.size() never runs.
     */
    private void generateIssueLinks(List<IssueCreateResponse> issues, int numberOfLinks) {
        List<IssueLinkType> issueLinkTypes = CoreResources.getAllIssueLinkTypes();
        IntStream.range(0, numberOfLinks).forEach(i -> {
            IssueCreateResponse srcIssue = issues.get(i % issues.size());
            IssueCreateResponse destIssue = issues.get((i + 1) % issues.size());
            IssueLinkType issueLinkType = issueLinkTypes.get(i % issueLinkTypes.size());

            CoreResources.addIssueLink(srcIssue.key, destIssue.key, issueLinkType.name);
        });
    }
}
