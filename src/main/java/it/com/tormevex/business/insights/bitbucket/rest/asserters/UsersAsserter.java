/*
 * Checks a CSV export of users against a set of expected user names. doUsersCsvAssertion requires
 * equal counts, then finds each name's record by user_name. buildExpectations looks the user up
 * through UserTestHelper and builds one Executable per column. The expectations are passed with
 * the record to CommonAssertions.assertAllHeadersAreTested and then run together by JUnit's
 * assertAll.
 */
package it.com.tormevex.business.insights.bitbucket.rest.asserters;

import static org.assertj.core.api.Assertions.assertThat;

import com.atlassian.bitbucket.rest.user.RestApplicationUser;
import com.atlassian.bitbucket.test.UserTestHelper;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

public final class UsersAsserter {

    private UsersAsserter() {
    }

    public static void doUsersCsvAssertion(List<CsvRecord> exportedUsers, Set<String> expectedUserNames) {

        // Counts must match because the loop only searches for expected names, so extra exported
        // users would otherwise go unnoticed. Since the input is a Set, each expected name is
        // checked once.
        assertThat(exportedUsers.size()).isEqualTo(expectedUserNames.size());

        expectedUserNames.forEach(expectedUserName -> {

            // A name with no matching record throws and ends the check at that user; with several
            // matches, only the first is checked.
            CsvRecord exportedUser = exportedUsers.stream()
                    .filter(user -> expectedUserName.equals(user.get("user_name")))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException(
                            String.format("Could not find CSV record with 'user_name' value '%s'", expectedUserName)));

            doUserCsvAssertion(exportedUser, expectedUserName);
        });
    }

    private static void doUserCsvAssertion(CsvRecord exportedUser, String expectedUserName) {

        Map<String, Executable> expectations = buildExpectations(exportedUser, expectedUserName);

        CommonAssertions.assertAllHeadersAreTested(exportedUser, expectations);

        Assertions.assertAll(expectations.values());
    }

    private static Map<String, Executable> buildExpectations(CsvRecord exportedUser, String expectedUserName) {

        String instanceUrl = Product.BITBUCKET.getBaseUrl();

        // The user is fetched once, while the expectations are built, so every column is compared
        // against the same lookup result.
        RestApplicationUser expectedUser = UserTestHelper.getUser(expectedUserName);

        // Unlike the other columns, user_id is read with getInt and compared with getId(); the
        // rest compare the record's string values with the user's fields.
        return new ImmutableMap.Builder<String, Executable>()
                .put("user_id", () -> assertThat(exportedUser.getInt("user_id")).isEqualTo(expectedUser.getId()))
                .put("instance_url", () -> assertThat(exportedUser.get("instance_url")).isEqualTo(instanceUrl))
                .put("user_name", () -> assertThat(exportedUser.get("user_name")).isEqualTo(expectedUser.getName()))
                .put("user_fullname",
                        () -> assertThat(exportedUser.get("user_fullname")).isEqualTo(expectedUser.getDisplayName()))
                .put("user_email",
                        () -> assertThat(exportedUser.get("user_email")).isEqualTo(expectedUser.getEmailAddress()))
                .build();
    }
}
