/*
 * Test case that creates one project with a given number of "Task" issues and reports what the
 * export should contain for them. prepareTestData must run before any getter or assertion, because
 * they read the issues list it fills.
 */
package it.com.tormevex.business.insights.jira.rest.core;

import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;

import java.util.List;

public class BasicIssueQualityTestCase extends DataQualityTestCaseBase {
    /**
     * Stays null until prepareTestData runs, and is protected so subclasses can reach the created
     * issues.
     */
    protected List<IssueCreateResponse> issues;
    private final int numberOfIssues;

    public BasicIssueQualityTestCase(final int numberOfIssues) {
        this.numberOfIssues = numberOfIssues;
    }

    @Override
    public void prepareTestData() {
        final String projectKey = prepareProject();
        issues = createRandomIssues(projectKey, "Task", numberOfIssues);
    }

    @Override
    public int getExpectedIssuesNumber() {
        // Uses the number of issues actually created, not the number requested.
        return issues.size();
    }

    @Override
    public int getExpectedCustomFieldsNumber() {
        // Plain tasks add no custom-field or SLA rows, so both expected counts are zero.
        return 0;
    }

    @Override
    public int getExpectedSlaFieldsNumber() {
        return 0;
    }

    @Override
    public void assertDataAccuracy(
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            int schemaVersion
    ) {
        // For each created issue, fetches its current state over REST and compares it with the CSV
        // rows filtered by that issue's key.
        issues.forEach(issue -> doIssueCsvAssertions(CoreResources.getIssue(issue.key), filterCsv(exportedIssues, issue.key), schemaVersion));
    }
}
