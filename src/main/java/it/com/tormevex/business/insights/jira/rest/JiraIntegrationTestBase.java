/*
 * Abstract JUnit base for Jira integration tests that prepares a known Jira state and provides
 * helpers for building data and checking the export against it. Before the first test class runs,
 * it asks Jira for an XML backup and copies that zip to the test classpath root. Before each test
 * it restores Jira from a blank reset file chosen by build number, or from that backup on a full
 * restore, and retries the restore until it succeeds. The helpers toggle dark features, create
 * users, projects, issues and custom fields over REST, and compare exported CSV records with live
 * issue JSON and with export status statistics. State is shared through the static backupPath,
 * which is set once per JVM and read by full restores, and through the static coreResources
 * client, which every helper and the JSW/JSM resources use.
 */
package it.com.tormevex.business.insights.jira.rest;

import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.jira.config.JiraFeatureFlagProvider;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.JsonHelpers;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.async.AsyncTestUtils;
import com.atlassian.business.insights.utils.async.WaitCondition;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.license.Licenses;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.product.jira.jsm.JsmResources;
import com.atlassian.business.insights.utils.product.jira.jsw.JswResources;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.rest.api.issue.IssueFields;
import com.atlassian.jira.rest.api.issue.IssueUpdateRequest;
import com.atlassian.jira.testkit.beans.Screen;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.jira.testkit.client.DataImportControl;
import com.atlassian.jira.testkit.client.RestoreDataResources;
import com.atlassian.jira.testkit.client.model.FeatureFlag;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import helpers.CsvExpectations;
import helpers.SimpleCustomField;

import io.restassured.path.json.JsonPath;
import io.restassured.response.Response;

import it.com.tormevex.business.insights.IntegrationTestBase;
import it.util.CustomFieldProp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Description;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In this class you should place all components relevant to all integration tests dedicated for JIRA
 *
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES)
public abstract class JiraIntegrationTestBase extends IntegrationTestBase {


    /**
     * Static so that the static helpers and the instance methods use one client; it is also passed
     * into the JSW/JSM resources and into CsvExpectations.
     */
    protected static final CoreResources coreResources = new CoreResources();

    private static final Logger LOGGER = LoggerFactory.getLogger(JiraIntegrationTestBase.class);

    /**
     * Upper bound of 5000 ms for polling the anonymization progress URL.
     */
    private static final long ANONYMIZE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(5);
    /**
     * Passed as both of the first two arguments to addUsersWithGroup in prepareAssignableUsers.
     */
    private static final String ASSIGNEE_USERNAME_PREFIX = "mockDev";

    /**
     * Each flag is built from its JiraFeatureFlagProvider key and is toggled site-wide through
     * darkFeatures().
     */
    private static final FeatureFlag ALL_EXPORTABLE_CF_FEATURE_FLAG = FeatureFlag.featureFlag(
            JiraFeatureFlagProvider.ALL_EXPORTABLE_CUSTOM_FIELDS.featureKey());
    private static final FeatureFlag ISSUE_HISTORY_EXPORT_FEATURE_FLAG = FeatureFlag.featureFlag(
            JiraFeatureFlagProvider.ISSUE_HISTORY_EXPORT.featureKey());

    private static final FeatureFlag ARCHIVED_ISSUE_EXPORT_FEATURE_FLAG = FeatureFlag.featureFlag(
            JiraFeatureFlagProvider.ARCHIVED_ISSUE_EXPORT.featureKey());

    private static final FeatureFlag ISSUE_LINKS_EXPORT_FEATURE_FLAG = FeatureFlag.featureFlag(
        JiraFeatureFlagProvider.ISSUE_LINKS_EXPORT.featureKey());

    private static final FeatureFlag APPROVAL_EXPORT_FEATURE_FLAG = FeatureFlag.featureFlag(
            JiraFeatureFlagProvider.JSM_APPROVALS_EXPORT.featureKey());

    private static final FeatureFlag ISSUE_RANK_EXPORT_FEATURE_FLAG = FeatureFlag.featureFlag(
        JiraFeatureFlagProvider.ISSUE_RANK_EXPORT.featureKey());

    private static final FeatureFlag JSM_CANNED_RESPONSES_EXPORT_FEATURE_FLAG = FeatureFlag.featureFlag(
            JiraFeatureFlagProvider.JSM_CANNED_RESPONSES_EXPORT.featureKey());

    private static final FeatureFlag JSM_KB_STATS_EVENTS_EXPORT_FEATURE_FLAG =
            FeatureFlag.featureFlag(JiraFeatureFlagProvider.JSM_KB_STATS_EVENTS_EXPORT.featureKey());

    /**
     * System property; only the exact value "true" reuses an existing current.zip export instead
     * of requesting a new one, and keeps that export after it is copied.
     */
    private static final String DATA_PIPELINE_JIRA_IT_REUSE_BACKUP = "data.pipeline.jira.it.reuse.backup";

    /**
     * Null until backUpJira runs, which beforeAll treats as "not yet backed up". A full restore
     * reads its file name, so backUpJira must have run before one is requested.
     */
    private static Path backupPath;

    protected final JswResources jswResources = new JswResources(coreResources);
    protected final JsmResources jsmResources = new JsmResources(coreResources);

    /**
     * Because backupPath is static, only the first test class in a JVM pays for the backup, and
     * later subclasses skip it.
     */
    @BeforeAll
    public static void beforeAll() {
        // Perform this backup only once
        if (backupPath == null) {
            backUpJira();
        }
    }


    /**
     * Collects the value returned for each created task into a HashSet, so repeated values
     * collapse. A numIssues of zero or less creates nothing and returns an empty set.
     */
    public static Set<String> createTasksAndMarkThemAsDone(
            int numIssues,
            final JsonPath project,
            final User assignee,
            final User reporter) {

        final Set<String> createdIssues = new HashSet<>();
        for (int i = 0; i < numIssues; i++) {
            createdIssues.add(CoreResources.createTaskAndMarkItAsDone(project, assignee, reporter));
        }

        return createdIssues;
    }

    /**
     * Same loop as createTasksAndMarkThemAsDone, but the tasks are left in their initial state.
     */
    public static Set<String> createTasks(
            int numIssues,
            final JsonPath project,
            final User assignee,
            final User reporter) {

        final Set<String> createdIssues = new HashSet<>();
        for (int i = 0; i < numIssues; i++) {
            createdIssues.add(CoreResources.createTask(project, assignee, reporter));
        }

        return createdIssues;
    }

    /**
     * Steps run in order: export inside Jira home, copy to the classpath root, log the copied
     * size, then remove the original unless reuse is on. A failed delete is only logged and does
     * not stop the tests.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void backUpJira() {
        Path originalExportPath = backupJiraAndReturnExportPath();

        backupPath = moveExportPathToPathThatTestKitAccepts(originalExportPath);

        LOGGER.info("Jira backup has been exported successfully to {}, size:{}", backupPath,
                FileUtils.byteCountToDisplaySize(FileUtils.sizeOf(backupPath.toFile())));

        // The original is kept when reuse is on because the next run's existence check for
        // current.zip depends on it.
        if (!"true".equals(System.getProperty(DATA_PIPELINE_JIRA_IT_REUSE_BACKUP))) {
            try {
                Files.deleteIfExists(originalExportPath);
            } catch (IOException e) {
                LOGGER.error("Could not delete exported file; {}", originalExportPath);
            }
        }
    }

    /**
     * Resolves <jiraHome>/export/current.zip and requests a new backup unless the file already
     * exists and reuse is "true". For example, with the file present but the property unset, a new
     * backup still overwrites it. The path is returned whether or not a request was made.
     */
    private static Path backupJiraAndReturnExportPath() {
        String fileName = "current.zip";
        Path path = Paths.get(
                getJiraHome() + DataImportControl.FS + "export" + DataImportControl.FS + fileName);

        // An existing backup zip is reused between runs when -D"data.pipeline.jira.it.reuse.backup"="true" is set.

        if (!path.toFile().exists() || !"true".equals(System.getProperty(DATA_PIPELINE_JIRA_IT_REUSE_BACKUP))) {
            // Submits the admin backup form as an authenticated admin; any status other than 200
            // fails the assertion before the wait.
            final Response response = CoreResources.adminAuthedFormRequest()
                    .formParam("filename", fileName)
                    .formParam("Backup", "Backup")
                    .formParam("saxParser", "")
                    .post(Product.JIRA.getBaseUrl() + "/secure/admin/XmlBackup.jspa");
            response.then().assertThat().statusCode(200);

            try {
                // The caller copies the file right after this returns, so a fixed 5 s pause
                // follows the 200 response. An interrupt is swallowed and the method simply
                // returns early.
                Thread.sleep(5 * 1000);
            } catch (InterruptedException ignore) {
            }
        }

        return path;
    }

    /**
     * Copies the export into the directory that the RestoreDataResources class loader reports for
     * its root resource, keeping the file name, because restoreDataFromResource later receives
     * only that name. The source file is left in place. An IOException becomes a RuntimeException
     * that carries no cause.
     */
    private static Path moveExportPathToPathThatTestKitAccepts(Path originalDataExport) {
        try {
            File targetPath = new File(RestoreDataResources.class.getClassLoader().getResource("").getPath()
                    + originalDataExport.getFileName());
            FileUtils.copyFile(originalDataExport.toFile(), targetPath);
            return targetPath.toPath();
        } catch (IOException e) {
            throw new RuntimeException("Could not prepare backup path for restoration");
        }
    }

    /**
     * Reads jiraHome from the testkit import-config endpoint and converts its separators to the
     * local system's, so the export path built from it resolves on this machine.
     */
    private static String getJiraHome() {
        return FilenameUtils.separatorsToSystem(CoreResources.adminAuthedRequest()
                .get(Product.JIRA.getBaseUrl() + "/rest/testkit-test/1.0/dataImport/importConfig")
                .jsonPath().getString("jiraHome"));
    }

    /**
     * Static so that it can also be called from static class-level setup.
     */
    protected static void disableApprovalExportFeature() {
        coreResources.darkFeatures().disableForSite(APPROVAL_EXPORT_FEATURE_FLAG);
    }

    /**
     * Every test starts from restored data with the data-center license installed.
     */
    @BeforeEach
    public void setup() {
        restoreAndInstallDcLicense();
    }

    protected void restoreAndInstallDcLicense() {
        restoreAndInstallLicense(true, false);
    }

    /**
     * isDatacenter picks the license and fullRestore picks the data source. For example, (true,
     * false) installs JIRA_DC_ALL_APPS and restores the blank reset file chosen by build number,
     * while (false, true) installs JIRA_SERVER and restores the backup copied by backUpJira.
     */
    protected void restoreAndInstallLicense(boolean isDatacenter, boolean fullRestore) {
        final String license = isDatacenter ? Licenses.JIRA_DC_ALL_APPS.getLicense() : Licenses.JIRA_SERVER.getLicense();
        String resetFilePath = fullRestore ? backupPath.getFileName().toString() : getJiraResetFileBasedOnVersion();
        // The restore runs through retryRestore, so a transient failure is logged and tried again
        // instead of failing setup at once.
        retryRestore(() -> coreResources.restoreDataFromResource(resetFilePath, license));

    }

    /**
     * Build numbers below 819000 get the 8-11 reset file and all others get the 8-19 file. For
     * example, 818500 gives blank_jsw_jsm-8-11.xml and 819000 gives blank_jsw_jsm-8-19.xml.
     */
    private String getJiraResetFileBasedOnVersion() {
        int jiraBuildNumber = CoreResources.getJiraBuildNumber();
        if (jiraBuildNumber < 819000) {
            // Use JSW-8.11 reset file as a starting point.
            return "blank_jsw_jsm-8-11.xml";
        }

        return "blank_jsw_jsm-8-19.xml";

    }

    protected void enableExportableCustomFieldsFeature() {
        enableExportableCustomFieldsFeature(false);
    }

    /**
     * Example: at build 816000 the flag is enabled; at build 817000 it is left untouched unless
     * force is true.
     */
    protected void enableExportableCustomFieldsFeature(boolean force) {
        int jiraBuildNumber = CoreResources.getJiraBuildNumber();

        // from build 817000 on the feature counts as enabled regardless of the dark feature,
        // so the dark feature is only toggled for older builds or when forced
        if (force || jiraBuildNumber < 817000) {
            coreResources.darkFeatures().enableForSite(ALL_EXPORTABLE_CF_FEATURE_FLAG);
        }
    }

    protected void enableApprovalExportFeature() {
        coreResources.darkFeatures().enableForSite(APPROVAL_EXPORT_FEATURE_FLAG);
    }

    protected void disableExportableCustomFieldsFeature() {
        disableExportableCustomFieldsFeature(false);
    }

    /**
     * Uses the same 817000 threshold as the enable method, so without force on newer builds the
     * flag is not changed.
     */
    protected void disableExportableCustomFieldsFeature(boolean force) {
        int jiraBuildNumber = CoreResources.getJiraBuildNumber();
        if (force || jiraBuildNumber < 817000) {
            coreResources.darkFeatures().disableForSite(ALL_EXPORTABLE_CF_FEATURE_FLAG);
        }
    }

    /**
     * Returns true for any build of 817000 or more without reading the flag; below that it reports
     * the site-wide flag state.
     */
    protected boolean isExportableCustomFieldsFeatureEnabled() {
        return CoreResources.getJiraBuildNumber() >= 817000 ||
                coreResources.darkFeatures().isGlobalEnabled(ALL_EXPORTABLE_CF_FEATURE_FLAG);
    }

    protected void enableIssueHistoryExportFeature() {
        enableIssueHistoryExportFeature(false);
    }

    /**
     * Example: at build 817999 the flag is set; at 818000 it is only set when force is true.
     */
    protected void enableIssueHistoryExportFeature(boolean force) {
        int jiraBuildNumber = CoreResources.getJiraBuildNumber();
        // from build 818000 on the feature counts as enabled regardless of the dark feature,
        // so the dark feature is only toggled for older builds or when forced
        if (force || jiraBuildNumber < 818000) {
            coreResources.darkFeatures().enableForSite(ISSUE_HISTORY_EXPORT_FEATURE_FLAG);
        }
    }

    protected void enableIssueLinksExportFeature() {
        coreResources.darkFeatures().enableForSite(ISSUE_LINKS_EXPORT_FEATURE_FLAG);
    }

    protected void disableIssueLinksExportFeature() {
        coreResources.darkFeatures().disableForSite(ISSUE_LINKS_EXPORT_FEATURE_FLAG);
    }

    /**
     * Returns true from build 819000 on without reading the flag; below that it reports the
     * site-wide flag state.
     */
    protected boolean isIssueLinksExportFeatureEnabled() {
        return CoreResources.getJiraBuildNumber() >= 819000 ||
            coreResources.darkFeatures().isGlobalEnabled(ISSUE_LINKS_EXPORT_FEATURE_FLAG);
    }

    protected void enableIssueRankExportFeature() {
        coreResources.darkFeatures().enableForSite(ISSUE_RANK_EXPORT_FEATURE_FLAG);
    }

    protected void disableIssueRankExportFeature() { coreResources.darkFeatures().disableForSite(ISSUE_RANK_EXPORT_FEATURE_FLAG); }

    protected void disableIssueHistoryExportFeature() {
        disableIssueHistoryExportFeature(false);
    }

    /**
     * Shares the 818000 threshold with enableIssueHistoryExportFeature, so the two stay symmetric.
     */
    protected void disableIssueHistoryExportFeature(boolean force) {
        int jiraBuildNumber = CoreResources.getJiraBuildNumber();
        if (force || jiraBuildNumber < 818000) {
            coreResources.darkFeatures().disableForSite(ISSUE_HISTORY_EXPORT_FEATURE_FLAG);
        }
    }

    /**
     * Returns true for any build of 818000 or more; otherwise it reports the dark feature's
     * site-wide state.
     */
    protected boolean isIssueHistoryExportFeatureEnabled() {
        return CoreResources.getJiraBuildNumber() >= 818000 ||
                coreResources.darkFeatures().isGlobalEnabled(ISSUE_HISTORY_EXPORT_FEATURE_FLAG);
    }

    protected void enableArchivedIssueExportFeature() {
        coreResources.darkFeatures().enableForSite(ARCHIVED_ISSUE_EXPORT_FEATURE_FLAG);
    }

    protected void disableArchivedIssueExportFeature() {
        coreResources.darkFeatures().disableForSite(ARCHIVED_ISSUE_EXPORT_FEATURE_FLAG);
    }

    protected void enableJsmCannedResponseExportFeature() {
        coreResources.darkFeatures().enableForSite(JSM_CANNED_RESPONSES_EXPORT_FEATURE_FLAG);
    }

    protected void disableJsmCannedResponseExportFeature() {
        coreResources.darkFeatures().disableForSite(JSM_CANNED_RESPONSES_EXPORT_FEATURE_FLAG);
    }

    protected void enableJsmKbStatsEventsExportFeature() {
        coreResources.darkFeatures().enableForSite(JSM_KB_STATS_EVENTS_EXPORT_FEATURE_FLAG);
    }

    protected void disableJsmKbStatsEventsExportFeature() {
        coreResources.darkFeatures().disableForSite(JSM_KB_STATS_EVENTS_EXPORT_FEATURE_FLAG);
    }

    /**
     * Polls inconsistentIndex at the shared retry interval for up to 5 s until the index reports
     * that it is not consistent.
     */
    public void waitForInconsistentIndex() {
        AsyncTestUtils.waitFor(inconsistentIndex(), TimeUnit.SECONDS.toMillis(5), DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS);
    }

    /**
     * Draws from all users, so the admin account can also be picked.
     */
    protected User getRandomAssignableUser() {
        return toUser(getRandom(getAllAssignableUsers()));
    }

    /**
     * Makes a uniform pick using a new Random each call. An empty list makes nextInt(0) throw
     * IllegalArgumentException.
     */
    protected <T> T getRandom(final List<T> list) {
        final Random random = new Random();
        return list.get(random.nextInt(list.size()));
    }

    /**
     * Returns every user the testkit lists, collected into a new list; no assignability filter is
     * applied here.
     */
    protected List<UserDTO> getAllAssignableUsers() {
        return coreResources.usersAndGroups().getAllUsers()
                .stream().collect(Collectors.toList());
    }

    /**
     * Drops only the user whose username equals "admin", ignoring case.
     */
    protected List<UserDTO> getAllAssignableNonAdminUsers() {
        return getAllAssignableUsers().stream()
                .filter(user -> !user.getUsername().equalsIgnoreCase("admin"))
                .collect(Collectors.toList());
    }

    /**
     * Matches the username exactly and case-sensitively, and returns null when no user has that
     * name.
     */
    protected UserDTO getSpecificAssignableUser(final String userName) {
        return getAllAssignableUsers().stream()
                .filter(userDTO -> userName.equals(userDTO.getUsername()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Adds numberOfUsers users and places them in the jira-developers group.
     */
    protected void prepareAssignableUsers(int numberOfUsers) {
        coreResources.usersAndGroups()
                .addUsersWithGroup(ASSIGNEE_USERNAME_PREFIX,
                        ASSIGNEE_USERNAME_PREFIX,
                        numberOfUsers,
                        "jira-developers");
    }

    protected User createUserWithPassword(String username, String password) {
        coreResources.usersAndGroups().addUser(username, password, username, username + "@example.com");
        return toUser(coreResources.usersAndGroups().getUserByName(username), password);
    }

    /**
     * With no group names the user is only created. The returned User has an empty password.
     */
    protected User createUser(String username, String... groupNames) {
        coreResources.usersAndGroups().addUser(username);
        for (String groupName : groupNames) {
            coreResources.usersAndGroups().addUserToGroup(username, groupName);
        }
        return toUser(coreResources.usersAndGroups().getUserByName(username));
    }


    /**
     * updateUser takes a whole DTO, so every field is copied unchanged except the active flag. An
     * unknown key throws from getUserByKey before any update is made.
     */
    protected void changeUserActiveState(String userKey, boolean active) {
        UserDTO user = getUserByKey(userKey);
        UserDTO modifiedUser = new UserDTO(active,
                user.getDirectoryId(), user.getDisplayName(), user.getEmail(), user.getKey(), user.getName(),
                user.getUsername(), user.getId());
        coreResources.usersAndGroups().updateUser(modifiedUser);
    }

    /**
     * Searches all users linearly by key and throws a RuntimeException naming the key when there
     * is no match.
     */
    private UserDTO getUserByKey(String userKey) {
        List<UserDTO> allUsers = coreResources.usersAndGroups().getAllUsers();
        return allUsers.stream().filter(user -> user.getKey().equals(userKey)).findFirst().orElseThrow(
                () -> new RuntimeException("Did not find user with key " + userKey));
    }

    /**
     * Posts userKey and newOwnerKey as JSON and expects 202 Accepted, then polls the returned
     * progressUrl until the job status is COMPLETED, for up to ANONYMIZE_TIMEOUT_MS.
     */
    protected void triggerUserAnonymizationAndWaitForSuccess(User user, String newOwnerKey) {
        String body = JsonHelpers.mapToJsonString(ImmutableMap.of("userKey", user.getKey(), "newOwnerKey", newOwnerKey));

        Response response = CoreResources.adminAuthedRequest()
                .body(body)
                .log().ifValidationFails()
                .post(Product.JIRA.getBaseUrl() + "/rest/api/2/user/anonymization");

        // progressUrl is taken as a path and is later appended to the Jira base URL in
        // anonymizationCompletion.
        String progressUrl = response.then().assertThat()
                .statusCode(javax.ws.rs.core.Response.Status.ACCEPTED.getStatusCode()).log()
                .ifError()
                .extract()
                .jsonPath()
                .getString("progressUrl");


        AsyncTestUtils.waitFor(anonymizationCompletion(progressUrl), ANONYMIZE_TIMEOUT_MS, DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS);
    }

    private WaitCondition anonymizationCompletion(String progressUrl) {
        return new WaitCondition() {
            @Override
            public void describeFailure(Description description) {
                description.appendText(
                        String.format("Waited for anonymization job to complete (%s)...", progressUrl));
            }

            @Override
            public boolean test() {
                Response response = CoreResources.adminAuthedRequest()
                        .get(Product.JIRA.getBaseUrl() + progressUrl);
                // Any other status, including a missing one, counts as not finished, so polling
                // continues until the timeout.
                return "COMPLETED".equals(response.jsonPath().getString("status"));
            }
        };
    }

    protected void deleteOrArchiveUser(final String username) {
        coreResources.usersAndGroups().deleteUser(username);
    }


    /**
     * Creates a fresh project owned by a random user, then one task in it, marked done, with that
     * user as both assignee and reporter.
     */
    public String createRandomTask() {
        User user = getRandomAssignableUser();
        JsonPath projectJson = CoreResources.createProject(user);
        return CoreResources.createTaskAndMarkItAsDone(projectJson, user, user);
    }

    /**
     * Assignee and reporter are drawn separately, so they may be the same user. The project gets
     * random alphabetic strings of 16 and 256 characters and the given key.
     */
    public Set<String> createIssuesInProjectAndMarkThemAsDone(String projectKey, int numIssues) {
        User assignee = getRandomAssignableUser();
        User reporter = getRandomAssignableUser();
        JsonPath projectJson = CoreResources.createProject(reporter, RandomStringUtils.randomAlphabetic(16),
                RandomStringUtils.randomAlphabetic(256), projectKey);
        return createTasksAndMarkThemAsDone(numIssues, projectJson, assignee, reporter);
    }

    /**
     * The sub-task uses one random user in both user roles and a random 256-character ASCII
     * string.
     */
    public String createRandomSubTask(JsonPath project, String parentIssueKey) {
        User user = getRandomAssignableUser();
        return CoreResources.createSubTask(project, user, user, RandomStringUtils.randomAscii(256), parentIssueKey);
    }


    /**
     * Uses a random 32-character ASCII description.
     */
    public String prepareCustomField(String customFieldName, CustomFieldProp customFieldInfo) {
        return prepareCustomField(customFieldName, RandomStringUtils.randomAscii(32), customFieldInfo.getType(), customFieldInfo.getSearcher());
    }

    public String prepareCustomField(String customFieldName, String customFieldDescription, CustomFieldProp customFieldInfo) {
        return prepareCustomField(customFieldName, customFieldDescription, customFieldInfo.getType(), customFieldInfo.getSearcher());
    }

    /**
     * Creates the field and then adds it by name to every screen. The returned key is the value
     * that getCustomFieldId later splits.
     */
    public String prepareCustomField(String customFieldName, String customFieldDescription, String cfType, String cfSearcher) {
        final String fieldKey = createCustomField(customFieldName, customFieldDescription, cfType, cfSearcher);
        addCustomFieldToAllScreens(customFieldName);
        return fieldKey;
    }

    public String createCustomField(String customFieldName, String customFieldDescription, String cfType, String cfSearcher) {
        return coreResources.customFields().createCustomField(customFieldName, customFieldDescription, cfType, cfSearcher);
    }

    public void createOption(String customFieldId, String optionValue) {
        coreResources.customFields().addOption(customFieldId, optionValue);
    }

    public void addCustomFieldToAllScreens(String fieldName) {
        final List<Screen> screens = coreResources.screens().getAllScreens();
        screens.forEach(screen -> coreResources.screens().addFieldToScreen(screen.getName(), fieldName));
    }

    /**
     * Converts the key to its numeric id. For example, "customfield_10100" becomes "10100" and
     * then 10100L. A key without "_" or with a non-numeric part fails in getCustomFieldId or
     * Long.valueOf.
     */
    public void setCustomField(String issueKey, String customFieldKey, Object fieldValue) {
        String customFieldId = getCustomFieldId(customFieldKey);
        setCustomField(issueKey, Long.valueOf(customFieldId), fieldValue);
    }

    /**
     * Keeps only the text between the first and second underscore; anything after a second
     * underscore is dropped.
     */
    public String getCustomFieldId(String customFieldKey) {
        String[] split = customFieldKey.split("_");
        return split[1];
    }

    /**
     * Sends an update that carries only this one custom field.
     */
    public void setCustomField(String issueKey, Long customFieldId, Object fieldValue) {
        IssueFields updateFields = new IssueFields();
        updateFields.customField(customFieldId, fieldValue);
        CoreResources.issueClient().update(issueKey, new IssueUpdateRequest().fields(updateFields));
    }

    /**
     * Gives an empty password, for users whose password the test does not need.
     */
    protected User toUser(UserDTO userDTO) {
        return toUser(userDTO, "");
    }

    /**
     * Builds a Jira USER identity from the DTO's username and key.
     */
    protected User toUser(UserDTO userDTO, final String password) {
        return new User(userDTO.getUsername(), password, Product.JIRA.getProductId(), User.Type.USER, userDTO.getKey());
    }

    /**
     * Returns -1L instead of null when no user has the key.
     */
    protected Long getUserIdByKey(String key) {
        UserDTO userDTO = coreResources.usersAndGroups().getAllUsers().stream()
                .filter(u -> u.getKey().equals(key))
                .findFirst()
                .orElse(null);
        if (userDTO == null) {
            return -1L;
        }
        return userDTO.getId();
    }

    /**
     * Builds one expectation per CSV column and first checks that every header in the record has
     * one, then runs them all through assertAll, which reports every failure together.
     */
    public void doIssueCsvAssertions(final JsonPath actualIssueJson,
                                     final CsvRecord actualIssueRecord,
                                     final int schemaVersion) {
        final Map<String, Executable> assertions = CsvExpectations
                .buildIssueRecordExpectations(
                        actualIssueRecord,
                        actualIssueJson,
                        coreResources,
                        schemaVersion);
        CommonAssertions.assertAllHeadersAreTested(actualIssueRecord, assertions);

        Assertions.assertAll(assertions.values());
    }

    /**
     * Checks run in this order: field values, record count equal to the expected count, required
     * headers on each record, and then no repeated field_id.
     */
    public void doIssueFieldCsvAssertions(final Set<SimpleCustomField> expectedIssueFields,
                                          final Set<CsvRecord> actualIssueFieldRecords) {
        final Map<String, Executable> assertions = CsvExpectations
                .buildIssueFieldsExpectations(actualIssueFieldRecords, expectedIssueFields);
        Assertions.assertAll(assertions.values());
        MatcherAssert.assertThat(actualIssueFieldRecords.size(), CoreMatchers.is(expectedIssueFields.size()));
        actualIssueFieldRecords.forEach(
                record -> CommonAssertions.assertAllHeadersArePresent(record, getIssueFieldHeaders()));
        doDuplicateRecordAssertions(actualIssueFieldRecords);
    }

    /**
     * Columns that every issue_field record must carry.
     */
    private List<String> getIssueFieldHeaders() {
        return ImmutableList.<String>builder()
                .add("issue_id")
                .add("field_id")
                .add("field_name")
                .add("field_value")
                .build();
    }

    /**
     * If an ID in an iterable is present more than once, any element with that ID beyond the first occurrence is considered to be a duplicate.
     * This is similar to the same guarantees Java Set provides but comparing just on ID in the case of hashcode/equals.
     */
    @SuppressWarnings("unused")
    public void doDuplicateRecordAssertions(final Set<CsvRecord> records) {
        // Only field_id is checked, so each record's field_id must appear exactly once in the set.
        // Each record rescans the whole set, which is quadratic in its size.
        records.forEach(r -> doDuplicateRecordAssertion(records, "field_id", r.get("field_id")));
    }

    /**
     * Counts the records whose value under key equals id and asserts that the count is exactly
     * one. The message names both the key and the id.
     */
    private void doDuplicateRecordAssertion(final Set<CsvRecord> issueFields, final String key, final String id) {
        final int expectedNumInstances = 1;
        int actualNumInstances = Collections.frequency(issueFields.stream()
                .map(i -> i.get(key))
                .collect(Collectors.toList()), id);
        MatcherAssert.assertThat(String.format("Duplicated %s entries for %s", key, id),
                actualNumInstances, Matchers.equalTo(expectedNumInstances));
    }

    /**
     * Selects the records whose issue_id equals the expected id.
     */
    public Set<CsvRecord> getFieldsOfIssue(String expectedIssueId, List<CsvRecord> csvRecords) {
        return csvRecords.stream().filter(r -> expectedIssueId.equals(r.get("issue_id"))).collect(Collectors.toSet());
    }

    /**
     * Creates a project with random ASCII strings of 16 and 256 characters for a random user, and
     * returns the key from the response JSON.
     */
    protected String prepareProject() {
        return CoreResources.createProject(
                getRandomAssignableUser(),
                RandomStringUtils.randomAscii(16),
                RandomStringUtils.randomAscii(256))
                .getString("key");
    }

    protected void archiveProject(final String projectKey) {
        CoreResources.projectClient().archive(projectKey);
    }

    /**
     * Returns the response from creation, which was captured before the issue was archived.
     */
    protected IssueCreateResponse prepareArchivedIssue(String projectKey) {
        final IssueCreateResponse newlyCreated = prepareIssue(projectKey);
        archiveIssue(newlyCreated.key());
        return newlyCreated;
    }

    protected void archiveIssue(String jiraIssueKey) {
        coreResources.issues().archiveIssue(jiraIssueKey);
    }

    protected IssueCreateResponse prepareIssue(String projectKey) {
        return coreResources.issues().createIssue(projectKey, "Sample summary");
    }

    /**
     * Satisfied once the indexing service reports that the index is not consistent.
     */
    private WaitCondition inconsistentIndex() {
        return new WaitCondition() {
            @Override
            public void describeFailure(Description description) {
                description.appendText("Waited for index to turn inconsistent...");

            }

            @Override
            public boolean test() {
                return !coreResources.indexing().isIndexConsistent();
            }
        };
    }

    /**
     * Uses the jsmResources passed in rather than the instance field. The value expectations run
     * first, then each SLA record is checked for the full SLA header set.
     */
    public void doSlaFieldsCsvAssertions(
            final Set<CsvRecord> actualSlas,
            final JsonPath actualIssueJson,
            final JsmResources jsmResources
    ) {

        final Map<String, Executable> expectations = CsvExpectations
                .buildSlaFieldsExpectations(actualSlas, actualIssueJson, jsmResources);

        Assertions.assertAll(expectations.values());
        actualSlas.forEach(
                record -> CommonAssertions.assertAllHeadersArePresent(record, getSlaHeaders()));
    }

    /**
     * Columns that every SLA record must carry.
     */
    private List<String> getSlaHeaders() {
        return ImmutableList.<String>builder()
                .add("issue_id")
                .add("sla_id")
                .add("sla_name")
                .add("cycle_type")
                .add("start_time")
                .add("stop_time")
                .add("paused")
                .add("goal_duration")
                .add("elapsed_time")
                .add("remaining_time")
                .build();
    }

    /**
     * Fetches the live issue JSON by key to compare with the record. The issue's custom field rows
     * are matched by its id, and that check is skipped when no custom fields are expected.
     */
    public void doCsvAssertions(final CsvRecord issue,
                                final List<CsvRecord> exportedCustomFields,
                                final Set<SimpleCustomField> storyCustomFields,
                                final int schemaVersion) {
        final String issueId = issue.get("id");
        final String issueKey = issue.get("key");

        final Set<CsvRecord> customFieldsForThisIssue = getFieldsOfIssue(issueId, exportedCustomFields);

        final JsonPath storyIssueJson = CoreResources.getIssue(issueKey);
        doIssueCsvAssertions(storyIssueJson, issue, schemaVersion);
        if (!storyCustomFields.isEmpty()) {
            doIssueFieldCsvAssertions(storyCustomFields, customFieldsForThisIssue);
        }
    }

    /**
     * Wraps one expected field in a template with an empty issue id; the id is filled in per
     * exported issue.
     */
    public void doCsvExportableFieldsAssertions(final String cfName,
                                                final String cfId,
                                                final String fieldValue,
                                                final int numIssues,
                                                final int schemaVersion) {
        final SimpleCustomField templateCustomField = new SimpleCustomField("", cfId, cfName, fieldValue);
        final Set<SimpleCustomField> templateCustomFields = ImmutableSet.of(templateCustomField);
        doCsvExportableFieldsAssertions(templateCustomFields, numIssues, schemaVersion);
    }

    /**
     * Dumps the issues and issue_fields CSV files and asserts the issue count. For each issue it
     * copies the templates with that issue's id and checks them.
     */
    public void doCsvExportableFieldsAssertions(final Set<SimpleCustomField> templateCustomFields,
                                                final int numIssues,
                                                final int schemaVersion) {
        final List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
        final List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields");
        MatcherAssert.assertThat("Should export expected number of issues", exportedIssues, Matchers.hasSize(numIssues));

        exportedIssues.forEach(issue -> {
            String id = issue.get("id");

            // Change the issue ID in the template but leave the rest of the values alone.
            final Set<SimpleCustomField> expectedCustomFields = templateCustomFields.stream()
                    .map(t -> new SimpleCustomField(id, t.getFieldId(), t.getFieldName(), t.getFieldValue()))
                    .collect(Collectors.toSet());

            doCsvAssertions(issue, exportedCustomFields, expectedCustomFields, schemaVersion);
        });
    }

    /**
     * Expected counts: custom field rows are numIssues × 2 SLAs plus the issue history rows. For
     * example, 3 issues, 4 history rows, 2 users and numOtherRecords 10 give 10 custom field rows,
     * 5 exported entities and 22 written rows.
     */
    public void assertExportStatusDetailsIncludeDefaultJsmFields(Instant exportStartTime, int numIssues, int numOtherRecords) {
        final int numberOfSlasPerIssue = 2;
        int numIssueHistoryRecords = getFileRowCount(exportStartTime, "issue_history");
        int numUserRecords = getFileRowCount(exportStartTime, "users");
        int numCfRecords = numIssues * numberOfSlasPerIssue + numIssueHistoryRecords;

        ProcessStatusResponse response = authedGetExportCall(Product.JIRA.getAdminUser(), Product.JIRA.getAdminPassword())
                .then()
                .extract().as(ProcessStatusResponse.class);

        MatcherAssert.assertThat(response.getStatistics().getExportedEntities(), CoreMatchers.is(numIssues + numUserRecords));
        MatcherAssert.assertThat(response.getStatistics().getWrittenRows(), CoreMatchers.is(numOtherRecords + numCfRecords + numUserRecords));
    }

    /**
     * Adds up the rows in each named file written since exportStartTime, casting each count to int
     * before summing; with no names it returns 0.
     */
    protected int getFileRowCount(Instant exportStartTime, String... fileName) {
        return Arrays.stream(fileName)
                .mapToInt(fileNamePart -> (int) CsvFileHelper.countRecordsInCsvFile(Product.JIRA, fileNamePart, exportStartTime))
                .reduce(0, Integer::sum);

    }

    /**
     * Polls every 5000 ms for up to 20000 ms. Any exception from the restore is logged and counts
     * as a failed attempt, so it is retried.
     */
    private void retryRestore(Runnable method) {
        AsyncTestUtils.waitFor(new WaitCondition() {
            @Override
            public void describeFailure(Description description) {
                description.appendText("Unable to restore dump");
            }

            @Override
            public boolean test() {
                try {
                    method.run();
                } catch (Exception ex) {
                    LOGGER.error("Unable to restore jira dump", ex);
                    return false;
                }
                return true;
            }
        }, 20000, 5000);
    }
}
