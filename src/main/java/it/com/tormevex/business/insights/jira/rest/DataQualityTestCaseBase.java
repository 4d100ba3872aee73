/*
 * Base for Jira data-quality test cases. Each subclass prepares its own Jira data, declares how
 * many records of each export type it expects, and checks the exported CSV records for accuracy.
 * The count getters that have bodies return zero, so a case with no historical items, issue links
 * or users need not override them. The wider assertDataAccuracy overloads fall back to the
 * four-list form. Helpers create random issues spread across assignable users, find one CSV row by
 * issue key, format instants and build expected user documents.
 */
package it.com.tormevex.business.insights.jira.rest;

import com.atlassian.business.insights.core.util.DateTimeConverter;
import com.atlassian.business.insights.jira.extract.user.UserDocument;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.assertj.core.util.Lists;
import org.joda.time.Instant;

public abstract class DataQualityTestCaseBase extends JiraIntegrationTestBase {

    private static final List<String> PRIORITY_TYPES = ImmutableList.of(
            "Highest",
            "High",
            "Medium",
            "Low",
            "Lowest");

    public abstract void prepareTestData();

    public abstract int getExpectedIssuesNumber();

    public abstract int getExpectedCustomFieldsNumber();

    public abstract int getExpectedSlaFieldsNumber();

    public int getExpectedHistoricalItemsNumber() {
        return 0;
    }

    public int getExpectedIssueLinksItemsNumber() {
        return 0;
    }

    public int getExpectedUsersNumber() {
        return 0;
    }

    public abstract void assertDataAccuracy(
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            int schemaVersion
    );

    /**
     * Drops the issue link list and delegates to the four-list check, so a case that must verify
     * issue links overrides this overload.
     */
    public void assertDataAccuracy(
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            List<CsvRecord> exportedIssueLinksItems,
            int schemaVersion
    ) {
        assertDataAccuracy(exportedIssues, exportedCustomFields, exportedHistoricalItems, schemaVersion);
    }

    /**
     * Ignores both issue links and users unless overridden, since both lists are dropped before
     * delegating.
     */
    public void assertDataAccuracy(
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            List<CsvRecord> exportedIssueLinksItems,
            List<CsvRecord> exportedUsers,
            int schemaVersion
    ) {
        assertDataAccuracy(exportedIssues, exportedCustomFields, exportedHistoricalItems, schemaVersion);
    }

    /**
     * Finds the single record with the given issue key; fails if there is none or more than one
     */
    protected CsvRecord filterCsv(List<CsvRecord> list, String issueKey) {
        // The reduce accumulator runs only when a second match appears. For keys A-1, A-2, A-1 and
        // issueKey A-1, it throws on the second A-1. When nothing matches, the Optional is empty
        // and orElseThrow fires. A null issueKey throws NullPointerException on the first record.
        return list
                .stream()
                .filter((record) -> issueKey.equals(record.get("key")))
                .reduce(
                        (a, b) -> { throw new RuntimeException(String.format("Found multiple issues in CSV with key: %s", issueKey)); }
                )
                .orElseThrow(() -> new RuntimeException(String.format("Could not find issue in CSV with key: %s", issueKey))
        );
    }

    protected String getCsvDateFormat(Instant instant) {
        return DateTimeConverter.convertTimestampToDateTime(DateTimeConverter.convertJodaInstantToJavaInstant(instant));
    }

    protected List<IssueCreateResponse> createRandomIssues(String projectKey, String type, int noIssues) {
        List<IssueCreateResponse> createdIssues = Lists.newArrayList();
        // Cycling hands out users round-robin: with three assignable users and five issues, the
        // assignees are users 1, 2, 3, 1, 2. An empty user list makes next() throw
        // NoSuchElementException as soon as one issue is requested.
        Iterator<UserDTO> assignees = Iterators.cycle(getAllAssignableUsers());
        for (int i = 0; i < noIssues; i++) {
            // Summary and description are random printable ASCII text of 240 and 2000 characters.
            String summary = RandomStringUtils.randomAscii(240);
            String description = RandomStringUtils.randomAscii(2000);
            String priority = getRandom(PRIORITY_TYPES);
            UserDTO assignee = assignees.next();
            IssueCreateResponse created = coreResources.issues().createIssue(
                    projectKey,
                    summary,
                    description,
                    assignee.getUsername(),
                    priority,
                    type);
            createdIssues.add(created);
        }
        return createdIssues;
    }

    /**
     * Builds one expected document per assignable user, each carrying the Jira base URL, for
     * comparison with the exported users.
     */
    protected List<UserDocument> getExpectedUsers() {
        return getAllAssignableUsers()
                .stream()
                .map(u -> new UserDocument(
                        Product.JIRA.getBaseUrl(),
                        u.getId(),
                        u.getName(),
                        u.getDisplayName(),
                        u.getEmail()
                ))
                .collect(Collectors.toList());
    }
}
