/*
 * Variant of the basic issue data-quality case that creates issues through the parent setup, then
 * archives each one, and expects one history item per issue only while issue history export is
 * enabled.
 */
package it.com.tormevex.business.insights.jira.rest.archived;

import it.com.tormevex.business.insights.jira.rest.core.BasicIssueQualityTestCase;

public class ArchivedIssueQualityTestCase extends BasicIssueQualityTestCase
{
    public ArchivedIssueQualityTestCase(final int numberOfIssues)
    {
        super(numberOfIssues);
    }

    @Override
    public void prepareTestData()
    {
        super.prepareTestData();
        issues.forEach(issue -> archiveIssue(issue.key()));
    }

    @Override
    public int getExpectedHistoricalItemsNumber()
    {
        return isIssueHistoryExportFeatureEnabled() ? issues.size() : 0;
    }
}
