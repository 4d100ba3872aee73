/*
 * Creates Jira issues with a known number of edits, then checks the exported issue history CSV
 * against each issue's changelog, fetched live over REST. prepareTestData creates a project, four
 * assignable users and the issues, then walks one cycling iterator over them, so description edits
 * and label additions land on issues that follow each other. The expected count of history rows is
 * the sum of the two edit counts. assertDataAccuracy filters the exported rows by issue id and
 * compares them with IssueHistoryDetails built from that issue's changelog. prepareTestData must
 * run before the other overrides, because issues is only set there.
 */
package it.com.tormevex.business.insights.jira.rest.historical;

import com.atlassian.business.insights.jira.extract.history.api.IssueHistoryDetails;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.google.common.collect.Iterators;

import helpers.CsvExpectations;
import helpers.HistoricalHelper;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

public class HistoricalQualityTestCase extends DataQualityTestCaseBase {
    private static final int DESCRIPTION_LENGTH = 100;

    private final int numberOfIssues;

    private final int numberOfDescriptionChanges;

    private final int numberOfAddedLabels;

    private List<IssueCreateResponse> issues;

    public HistoricalQualityTestCase(int numberOfIssues) {
        this.numberOfIssues = numberOfIssues;
        // making sure that we have some issues with description changed and labels
        this.numberOfDescriptionChanges = numberOfIssues / 2;
        this.numberOfAddedLabels = numberOfIssues / 2;
    }

    @Override
    public void prepareTestData() {
        String projectKey = prepareProject();
        prepareAssignableUsers(4);
        issues = createRandomIssues(projectKey, "Task", numberOfIssues);
        // Both loops below share this one cycling iterator, so labels continue where descriptions
        // stopped. With 6 issues, issues 0–2 get new descriptions and issues 3–5 get labels. With
        // 5 issues, 0–1 get descriptions and 2–3 get labels. An empty cycle has no next element,
        // so both loops do nothing.
        Iterator<IssueCreateResponse> issueIterator = Iterators.cycle(issues);
        changeDescriptions(issueIterator, numberOfDescriptionChanges);
        addRandomLabel(issueIterator, numberOfAddedLabels);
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
    public int getExpectedHistoricalItemsNumber() {
        // Each setDescription call and each addLabel call is counted as exactly one exported
        // history item.
        return numberOfDescriptionChanges + numberOfAddedLabels;
    }

    @Override
    public void assertDataAccuracy(List<CsvRecord> exportedIssues,
                                   List<CsvRecord> exportedCustomFields,
                                   List<CsvRecord> exportedHistoricalItems,
                                   int schemaVersion) {
        // Each issue is re-read with the changelog expanded, so the expected values come from the
        // server's own history rather than from what the test sent.
        issues.forEach(issueResponse -> {
            Issue issue = CoreResources.issueClient().get(issueResponse.key, Issue.Expand.changelog);
            doHistoryCsvAssertions(
                    issue,
                    filterIssueHistory(exportedHistoricalItems, issue.id));
        });
    }

    private void changeDescriptions(Iterator<IssueCreateResponse> issueIterator, int numberOfChanges) {
        // The cycle over a non-empty list never runs out, so the hasNext check only stops the loop
        // when there are no issues.
        for (int i = 0; i < numberOfChanges && issueIterator.hasNext(); i++) {
            coreResources.issues()
                    .setDescription(
                            issueIterator.next().key,
                            randomTrickyDescription(DESCRIPTION_LENGTH));
        }
    }

    private void addRandomLabel(Iterator<IssueCreateResponse> issueIterator, int numberOfChanges) {
        for (int i = 0; i < numberOfChanges && issueIterator.hasNext(); i++) {
            coreResources.issues()
                    .addLabel(
                            issueIterator.next().key,
                            randomWithoutControlChars(7));
        }
    }

    /**
     * The result has three random parts joined by line breaks. For 100 characters that is three
     * parts of 33 characters plus two newlines, 101 characters in all.
     */
    private String randomTrickyDescription(int numberOfCharacters) {
        return randomWithoutControlChars(numberOfCharacters / 3)
                + "\n"
                + randomWithoutControlChars(numberOfCharacters / 3)
                + "\n"
                + randomWithoutControlChars(numberOfCharacters / 3);
    }

    /**
     * Builds one check per expected header, and assertAll runs every check and reports all
     * failures together. Each exported row is then checked so that every header it carries has a
     * matching expectation.
     */
    private void doHistoryCsvAssertions(Issue issue, List<CsvRecord> exportedIssueHistoryItems) {
        Map<String, Executable> expectations =
                CsvExpectations.buildIssueHistoryExpectations(
                        exportedIssueHistoryItems,
                        getHistoryDetailsForIssue(issue));
        Assertions.assertAll(expectations.values());
        exportedIssueHistoryItems.forEach(issueHistory ->
                CommonAssertions.assertAllHeadersAreTested(issueHistory, expectations));
    }

    /**
     * Flattens the changelog into one IssueHistoryDetails per history item. The items of one
     * history entry share its id, its creation timestamp and its author key. The author's user id
     * is looked up from that key, and the last argument is left null.
     */
    private List<IssueHistoryDetails> getHistoryDetailsForIssue(Issue issue) {
        return issue.changelog.histories.stream()
                .flatMap(history -> history.items.stream()
                        .map(historyItem -> new IssueHistoryDetails(
                                Long.valueOf(issue.id),
                                history.id,
                                Timestamp.from(HistoricalHelper.toInstant(history.created)),
                                historyItem.getFieldtype(),
                                historyItem.getField(),
                                historyItem.getFrom(),
                                historyItem.getFromString(),
                                historyItem.getTo(),
                                historyItem.getToString(),
                                history.author.key,
                                getUserIdByKey(history.author.key),
                                null)))
                .collect(Collectors.toList());
    }

    /**
     * Matches rows by comparing the issue_id column, as a string, with the issue's id string.
     */
    private List<CsvRecord> filterIssueHistory(List<CsvRecord> exportedHistoricalItems, String issueId) {
        return exportedHistoricalItems.stream()
                .filter(item -> issueId.equals(item.get("issue_id")))
                .collect(Collectors.toList());
    }
}
