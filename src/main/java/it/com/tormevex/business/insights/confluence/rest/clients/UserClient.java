/*
 * Integration-test helper that creates, finds and deletes Confluence users through admin RPC and
 * REST sessions, then checks an exported users CSV against expected users. Test users share a name
 * prefix, so bulk deletion removes only them. The CSV check compares the row count, resolves each
 * expected user's key over RPC, finds that user's row by user_id, and asserts every column plus
 * the exact header order.
 */
package it.com.tormevex.business.insights.confluence.rest.clients;

import static com.atlassian.business.insights.utils.Product.CONFLUENCE;
import static com.atlassian.business.insights.utils.files.CsvFileHelper.dumpCsvFile;
import static it.com.tormevex.business.insights.confluence.rest.ConfluenceIntegrationTestBase.BASE_URL;
import static org.apache.commons.lang3.RandomStringUtils.randomAlphabetic;
import static org.apache.commons.lang3.RandomStringUtils.randomNumeric;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertAll;

import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.confluence.api.model.people.KnownUser;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.user.UserKey;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.function.Executable;

public class UserClient {
    /**
     * createTestUser puts this prefix on every user it makes, and deleteAllUsers searches on it,
     * so both must keep the same value.
     */
    private static final String USER_PREFIX = "test-user-";
    public final ConfluenceRpcClient rpcClient;
    public final ConfluenceRestClient restClient;

    public UserClient(ConfluenceRpcClient rpcClient, ConfluenceRestClient restClient) {
        this.rpcClient = rpcClient;
        this.restClient = restClient;
    }

    public void assertExportedFileContentToContain(List<UserWithDetails> expectedUsers)
    {
        // The row count must equal the expected count, so any exported user missing from the list
        // fails here.
        List<CsvRecord> exportedUsers = dumpCsvFile(CONFLUENCE,"users");
        assertThat(exportedUsers.size()).isEqualTo(expectedUsers.size());
        expectedUsers.forEach(expectedUser -> {
            // optionalUserKey().get() throws if the looked-up user has no key, so every expected
            // user must exist on the server.
            String userKey = getUserDetails(expectedUser.getUsername()).optionalUserKey().get().getStringValue();
            CsvRecord actual = getUserRowFromCsv(exportedUsers, userKey);
            doUserCsvAssertions(expectedUser, userKey, actual);
        });
    }

    public List<UserWithDetails> getAllUsers()
    {
        // An empty prefix matches every username, and the Integer.MAX_VALUE limit fetches them all
        // in one call.
        return restClient.getAdminSession().users().searchUsers(Restriction.on(UserTermKeys.USERNAME).startingWith(""), 0, Integer.MAX_VALUE);
    }

    public UserWithDetails getAdminUser()
    {
        // Takes the first user whose name contains the admin name; get(0) throws if the search
        // finds none.
        return restClient.getAdminSession().users().searchUsers(Restriction.on(UserTermKeys.USERNAME).containing(CONFLUENCE.getAdminUser()), 0, 1).get(0);
    }

    public KnownUser getUserDetails(String userName)
    {
        return rpcClient.getAdminSession().getUserComponent().getUser(userName);
    }

    /**
     * The rows are matched on the exact user_id string, and the first match wins.
     */
    public CsvRecord getUserRowFromCsv(List<CsvRecord> exportedSpaces, String userKey) {
        return exportedSpaces.stream()
                .filter(record -> userKey.equals(record.get("user_id")))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(String.format("Could not find User [id:%s] in the CSV", userKey)));
    }

    public void deleteAllUsers() {
        List<UserWithDetails> testUsers = restClient.getAdminSession().users().searchUsers(Restriction.on(UserTermKeys.USERNAME).startingWith(USER_PREFIX), 0, Integer.MAX_VALUE);
        testUsers.forEach(user -> deleteUser(user.getUsername()));
    }

    public void deleteUser(String username) {
        rpcClient.getAdminSession().getUserComponent().removeUser(username);
    }

    public UserWithDetails createTestUser()
    {
        // Ten random letters, lowercased, give a name such as "test-user-qwertyuiop".
        final String username = USER_PREFIX + randomAlphabetic(10).toLowerCase();
        // The display name and username are the same. The email becomes the username plus
        // "@test.com". The key is ten random digits parsed as a long, so "0000000042" becomes 42.
        final UserWithDetails user = new UserWithDetails(null, username, username, "password", username + "@test.com",
                UserKey.fromLong(Long.parseLong(randomNumeric(10))));
        rpcClient.getAdminSession().getUserComponent().createUser(user);

        return user;
    }

    private void doUserCsvAssertions(UserWithDetails user, String userKey, CsvRecord actual) {
        // ImmutableMap keeps insertion order, so the key order is the exact header order the CSV
        // must have.
        final Map<String, Executable> expectations = ImmutableMap.<String, Executable>builder()
                .put("instance_url", () -> assertEquals(user, BASE_URL, actual, "instance_url"))
                .put("user_id", () -> assertEquals(user, userKey, actual, "user_id"))
                .put("user_name", () -> assertEquals(user, user.getUsername(), actual, "user_name"))
                .put("user_fullname", () -> assertEquals(user, user.getDisplayName(), actual, "user_fullname"))
                .put("user_email", () -> assertEquals(user, user.getEmail(), actual, "user_email"))
                .build();
        // assertAll runs every column check and reports all failures together, instead of stopping
        // at the first.
        assertAll(String.format("Asserting values for user id[%s]", userKey), expectations.values());
        assertThat(actual.getHeaderNames()).containsExactlyElementsOf(expectations.keySet());
    }

    /**
     * The expected value goes through String.valueOf before comparison, so a null expected value
     * is compared as the text "null".
     */
    private void assertEquals(KnownUser expectedUser, Object expectedValue, CsvRecord actualCsvRow, String actualColumn) {
        String actualValue = actualCsvRow.get(actualColumn);
        assertThat(actualValue)
                .withFailMessage(String.format("Expected %s to match source but didn't for User id[%s]. CSV-value[%s], expected[%s]", actualColumn, expectedUser.getUsername(), actualValue, expectedValue))
                .isEqualTo(String.valueOf(expectedValue));
    }
}
