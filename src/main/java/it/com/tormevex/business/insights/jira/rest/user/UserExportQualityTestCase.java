/*
 * Creates users in several states (active, inactive, anonymized then reactivated, deleted,
 * archived) plus users with group memberships, then checks the exported users CSV.
 * `prepareTestData` records the expected users after all creation steps, and the six-argument
 * `assertDataAccuracy` compares them with the exported rows. That comparison, and the header check
 * on each row, only happen for schema versions that define a users file.
 */
package it.com.tormevex.business.insights.jira.rest.user;

import com.atlassian.business.insights.jira.attribute.SharedAttributes;
import com.atlassian.business.insights.jira.attribute.UserAttributes;
import com.atlassian.business.insights.jira.extract.user.UserDocument;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.user.User;
import com.google.common.collect.ImmutableList;

import helpers.SchemaProvider;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;

import java.util.List;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;

public class UserExportQualityTestCase extends DataQualityTestCaseBase
{
    private List<UserDocument> expectedUsers;

    @Override
    public void prepareTestData()
    {
        createAllTypesOfUsers();
        createUsersWithMultipleGroups();

        expectedUsers = getExpectedUsers();
    }

    @Override
    public int getExpectedIssuesNumber()
    {
        // One issue is expected: the single issue created in the SOP project while setting up
        // `archived_user`.
        return 1;
    }

    @Override
    public int getExpectedCustomFieldsNumber()
    {
        return 0;
    }

    @Override
    public int getExpectedSlaFieldsNumber()
    {
        return 0;
    }

    @Override
    public int getExpectedHistoricalItemsNumber()
    {
        return 0;
    }

    @Override
    public int getExpectedUsersNumber()
    {
        // Calls `getExpectedUsers` again at call time rather than returning the list stored in
        // `prepareTestData`.
        return getExpectedUsers().size();
    }

    @Override
    public void assertDataAccuracy(final List<CsvRecord> exportedIssues,
            final List<CsvRecord> exportedCustomFields,
            final List<CsvRecord> exportedHistoricalItems,
            final int schemaVersion)
    {
        // This variant receives no user rows, so the check can only run through the six-argument
        // overload below.
        throw new RuntimeException("Not supported");
    }

    @Override
    public void assertDataAccuracy(final List<CsvRecord> exportedIssues,
            final List<CsvRecord> exportedCustomFields,
            final List<CsvRecord> exportedHistoricalItems,
            final List<CsvRecord> exportedIssueLinksItems,
            final List<CsvRecord> exportedUsers,
            final int schemaVersion)
    {
        // Schema versions without a users file schema export no user rows, so nothing is asserted
        // for them.
        if (shouldExportUsers(schemaVersion))
        {
            // Requires exactly the expected users, in any order, comparing the `UserDocument`
            // values built from each row.
            Assertions.assertThat(getExportedUsers(exportedUsers)).containsExactlyInAnyOrderElementsOf(expectedUsers);
            // Every exported row must carry all five user headers.
            exportedUsers.forEach(user -> CommonAssertions.assertAllHeadersArePresent(user, getUserHeaders()));
        }
    }

    private List<String> getUserHeaders()
    {
        return ImmutableList.<String>builder()
                .add("user_id")
                .add("instance_url")
                .add("user_name")
                .add("user_fullname")
                .add("user_email")
                .build();
    }

    public List<UserDocument> getExportedUsers(final List<CsvRecord> exportedUsers)
    {
        // Each row becomes a `UserDocument` using the attribute export names as column keys. The
        // id column is read as a long.
        return exportedUsers.stream()
                .map(r -> new UserDocument(
                        r.get(SharedAttributes.INSTANCE_URL.getExportName()),
                        r.getLong(UserAttributes.ID.getExportName()),
                        r.get(UserAttributes.NAME.getExportName()),
                        r.get(UserAttributes.FULL_NAME.getExportName()),
                        r.get(UserAttributes.EMAIL.getExportName())))
                .collect(Collectors.toList());
    }

    private boolean shouldExportUsers(final int schemaVersion)
    {
        return SchemaProvider.getFileSchemaForProduct(Product.JIRA, schemaVersion, "users").isPresent();
    }

    private void createAllTypesOfUsers()
    {
        createUser("active_user");

        final User inactiveUser = createUser("inactive_user");
        changeUserActiveState(inactiveUser.getKey(), false);

        final User inactiveAnonymousUser = createUser("inactive_anonymous_user");
        // `active_user` is created first because its name is passed to each anonymization call
        // here.
        triggerUserAnonymizationAndWaitForSuccess(inactiveAnonymousUser, "active_user");

        final User activeAnonymousUser = createUser("active_anonymous_user");
        triggerUserAnonymizationAndWaitForSuccess(activeAnonymousUser, "active_user");
        // The reactivation happens after anonymization, giving a user that is both anonymized and
        // active.
        changeUserActiveState(activeAnonymousUser.getKey(), true);

        createUser("deleted_user");
        deleteOrArchiveUser("deleted_user");

        createUser("archived_user");
        // Unlike `deleted_user`, this user is passed to the project and issue creation calls
        // before `deleteOrArchiveUser` runs.
        coreResources.project().addProject("some project", "SOP", "archived_user");
        coreResources.issues().createIssue("SOP", "asdf", "archived_user");
        deleteOrArchiveUser("archived_user");
    }

    private void createUsersWithMultipleGroups()
    {
        // Both groups must exist before the `createUser` calls below name them.
        coreResources.usersAndGroups().addGroup("test-group1");

        coreResources.usersAndGroups().addGroup("test-group2");

        createUser("test-user1", "test-group1", "test-group2");
        createUser("test-user2", "test-group1");
        createUser("test-user3");
    }
}
