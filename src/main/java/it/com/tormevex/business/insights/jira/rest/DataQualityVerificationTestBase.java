/*
 * Runs a set of data-quality test cases against one export. The accuracy checks pass the same full
 * CSV record lists to every case, in list order. The completeness check sums each case's expected
 * counts per export type and compares them with the exported list sizes. The expected user count
 * comes from the Jira schema rather than from the cases: users are expected only when the schema
 * version defines a users file. Any failing assertion throws out of the loop, so later cases are
 * not checked.
 */
package it.com.tormevex.business.insights.jira.rest;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvRecord;

import helpers.SchemaProvider;

import java.util.Collections;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;

/**
 * base for tests that check completeness and accuracy of the data fetched from issues and some linked entities (custom fields, issue links, etc)
 */

public abstract class DataQualityVerificationTestBase extends JiraIntegrationTestBase {

    protected void verifyDataAccuracy(
            List<DataQualityTestCaseBase> validators,
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            int schemaVersion
    ){
        // Cases without historical items get an empty list, so their four-list assertDataAccuracy
        // receives an empty list rather than null.
        verifyDataAccuracy(validators, exportedIssues, exportedCustomFields, Collections.emptyList(), schemaVersion);
    }

    protected void verifyDataAccuracy(
            List<DataQualityTestCaseBase> validators,
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            int schemaVersion
    ){
        // Each case receives every exported record, not just its own, so cases must pick out their
        // rows, for example by issue key.
        validators
                .forEach(
                        validator -> validator.assertDataAccuracy(
                                exportedIssues,
                                exportedCustomFields,
                                exportedHistoricalItems,
                                schemaVersion
                        )
                );
    }

    protected void verifyDataAccuracy(
            List<DataQualityTestCaseBase> validators,
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            List<CsvRecord> exportedIssueLinksItems,
            int schemaVersion
    ){
        // Calls the five-list overload, which ignores the issue link list unless a case overrides
        // it.
        validators
                .forEach(
                        validator -> validator.assertDataAccuracy(
                                exportedIssues,
                                exportedCustomFields,
                                exportedHistoricalItems,
                                exportedIssueLinksItems,
                                schemaVersion
                        )
                );
    }

    protected void verifyDataAccuracy(
            List<DataQualityTestCaseBase> validators,
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedHistoricalItems,
            List<CsvRecord> exportedIssueLinksItems,
            List<CsvRecord> exportedUsers,
            int schemaVersion
    ){
        // Calls the six-list overload; cases that do not override it check neither links nor users
        // here.
        validators
                .forEach(
                        validator -> validator.assertDataAccuracy(
                                exportedIssues,
                                exportedCustomFields,
                                exportedHistoricalItems,
                                exportedIssueLinksItems,
                                exportedUsers,
                                schemaVersion
                        )
                );
    }

    protected void verifyDataCompleteness(
            List<DataQualityTestCaseBase> validators,
            List<CsvRecord> exportedIssues,
            List<CsvRecord> exportedCustomFields,
            List<CsvRecord> exportedSlaFields,
            List<CsvRecord> exportedHistoricalItems,
            List<CsvRecord> exportedIssueLinksItems,
            List<CsvRecord> exportedUsers,
            int schemaVersion
    ) {
        // Expected counts are sums over all cases, so two cases expecting 3 and 2 issues require
        // exactly 5 exported issue records.
        int expectedExportedIssuesSize = validators
                .stream()
                .mapToInt(DataQualityTestCaseBase::getExpectedIssuesNumber)
                .sum();

        int expectedExportedCustomFieldsSize = validators
                .stream()
                .mapToInt(DataQualityTestCaseBase::getExpectedCustomFieldsNumber)
                .sum();

        int expectedSlaFieldsSize = validators
                .stream()
                .mapToInt(DataQualityTestCaseBase::getExpectedSlaFieldsNumber)
                .sum();

        int expectedHistoricalItemsSize = validators
                .stream()
                .mapToInt(DataQualityTestCaseBase::getExpectedHistoricalItemsNumber)
                .sum();

        int expectedIssueLinksItemsSize = validators
                .stream()
                .mapToInt(DataQualityTestCaseBase::getExpectedIssueLinksItemsNumber)
                .sum();

        // When the schema has a users file, every assignable user is expected in the users export;
        // otherwise none are.
        int expectedUsersSize = shouldExportUsers(schemaVersion) ? getAllAssignableUsers().size() : 0;

        // Equality is asserted rather than a minimum, so extra exported records fail just as
        // missing ones do.
        MatcherAssert.assertThat("Number of created issues should match exported", exportedIssues.size(), CoreMatchers.equalTo(expectedExportedIssuesSize));
        MatcherAssert.assertThat("All custom fields were exported", exportedCustomFields.size(), CoreMatchers.equalTo(expectedExportedCustomFieldsSize));
        MatcherAssert.assertThat("All sla fields were exported", exportedSlaFields.size(), CoreMatchers.equalTo(expectedSlaFieldsSize));
        MatcherAssert.assertThat("All historical items were exported", exportedHistoricalItems.size(), CoreMatchers.equalTo(expectedHistoricalItemsSize));
        MatcherAssert.assertThat("All issue links items were exported", exportedIssueLinksItems.size(), CoreMatchers.equalTo(expectedIssueLinksItemsSize));
        MatcherAssert.assertThat("All users were exported", exportedUsers.size(), CoreMatchers.equalTo(expectedUsersSize));

        // The first count is issues plus users, and the second is the total over all export types.
        // With 5 issues, 2 custom fields, no SLA, historical or link items, and 4 users, it is
        // called with 9 and 11.
        assertExportStatusDetailsIsProper(
            expectedExportedIssuesSize + expectedUsersSize,
            expectedExportedIssuesSize
                + expectedExportedCustomFieldsSize
                + expectedSlaFieldsSize
                + expectedHistoricalItemsSize
                + expectedIssueLinksItemsSize
                + expectedUsersSize
        );
    }

    private boolean shouldExportUsers(int schemaVersion) {
        // True when the schema provider returns a users file schema for Jira at this version.
        return SchemaProvider.getFileSchemaForProduct(Product.JIRA, schemaVersion, "users").isPresent();
    }
}
