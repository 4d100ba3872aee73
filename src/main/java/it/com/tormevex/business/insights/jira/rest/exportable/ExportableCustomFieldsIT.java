/*
 * Runs the custom field export end to end, one test per supported field type, plus one test for
 * opt-out. Each parameterized test makes NUM_ISSUES done tasks in a new project and defines one
 * custom field. It creates any options or versions the field needs, sets the same value on every
 * issue, and triggers an export for the given schema version. It then compares the exported rows
 * with the bracketed text built by wrap. The export feature toggle is switched on before each test
 * and off after it. Within a test the order is fixed: issues, field, options or versions, values,
 * then the export.
 */
package it.com.tormevex.business.insights.jira.rest.exportable;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.google.common.collect.ImmutableList;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;
import it.util.CustomFieldProp;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.assertj.core.api.Assertions.assertThat;

/**
 * JIRA integration tests for the custom field exporter.
 * <p>
 * There are ITs for:
 * <ul>
 *     <li>All supported custom field types, e.g. for a text area custom field:
 *     <pre>
 *         producesCorrectCsvOutput_whenExportingDataWithTextAreaCF
 *     </pre>
 *     </li>
 *     <li>Opt-out, i.e. issues of opted-out projects are not exported
 *     <pre>
 *         optedOutIssues_shouldNotExportExportableCustomFields
 *     </pre>
 *     </li>
 *     <li>Every tested schema version, via:
 *     <pre>
 *         `
 *         @ParameterizedTest(name = "schemaVersion {0}")
 *         @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
 *         `
 *     </pre>
 *     </li>
 * </ul>
 */
public class ExportableCustomFieldsIT extends JiraIntegrationTestBase {

    /**
     * Two option names that the option-based tests select on each issue, in this order.
     * NOT_SELECTED_OPTION is created too, so the expected value shows that unselected options stay
     * out of the export.
     */
    private static final String SELECTED_OPTION_1 = "selected option 1";
    private static final String SELECTED_OPTION_2 = "selected option 2";
    private static final String NOT_SELECTED_OPTION = "not selected option";
    /**
     * Key of the single-entry maps used as option payloads, e.g. {"value": "selected option 1"}.
     */
    private static final String VALUE_KEY = "value";
    /**
     * Used both as the number of tasks created per project and as the expected number of exported
     * rows, so the two always agree.
     */
    private static final int NUM_ISSUES = 5;
    private static final String GROUP_ADMINS = "jira-administrators";
    private static final String GROUP_USERS = "jira-core-users";
    /**
     * "admin" is used in payloads without being created here, while SAMPLE_USER_2 is added by the
     * tests that use it.
     */
    private static final String SAMPLE_USER_1 = "admin";
    private static final String SAMPLE_USER_2 = "test";
    private static final String PROJECT_NAME = "Sample project";
    private static final String SAMPLE_VERSION_1 = "1.5";
    private static final String SAMPLE_VERSION_2 = "2.3";


    /**
     * Runs before every test in the class, so each test exports with the custom field feature on.
     */
    @BeforeEach
    public void customFieldOn() {
        enableExportableCustomFieldsFeature();
    }

    /**
     * Undoes the toggle from customFieldOn after each test, so the feature state does not carry
     * over to later tests.
     */
    @AfterEach
    public void customFieldOff() {
        disableExportableCustomFieldsFeature();
    }

    /**
     * The assertion callback is empty, so no check on the exported content is added here beyond
     * whatever triggerExportsThenAssert does itself.
     */
    @Test
    public void succeeds_whenExportTriggeredWithExportableCustomFieldsFeature() throws Throwable {
        // Given
        createIssuesAndMarkThemAsDone();

        // Then
        triggerExportsThenAssert(__ -> {
        });
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithTextAreaCF(int schemaVersion) {
        // Given
        String sampleMultilineValue = "test\r\n\r\n\r\n\r\n\r\nest";
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "text area field";
        // prepareCustomField returns a string handle for the new field. setCustomField and
        // createOption take that handle, and the final assertion takes both the handle and the
        // display name.
        String customField = prepareCustomField(fieldName, CustomFieldProp.TEXT_AREA);
        // The stored value holds real CR LF pairs, but the expected text holds the two-character
        // sequences backslash-r and backslash-n. So the export must escape line breaks rather than
        // write them raw into the CSV.
        randomIssues.forEach(issue -> setCustomField(issue, customField, sampleMultilineValue));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap("test\\r\\n\\r\\n\\r\\n\\r\\n\\r\\nest"), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithDateTimeCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "datetime field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.DATE_TIME);
        // The value sent to the server uses the offset form +0100, without a colon.
        randomIssues.forEach(issue -> setCustomField(issue, customField, "2021-02-13T11:15:00.000+0100"));

        // ZonedDateTime.parse uses the ISO format, which needs the offset written as +01:00, so
        // the same instant is spelled differently here than in the payload.
        ZonedDateTime dateTime = ZonedDateTime.parse("2021-02-13T11:15:00.000+01:00");
        // The expected text is rendered in the JVM's default zone and locale. For example, with a
        // UTC default and an English locale, 11:15 at +01:00 becomes 10:15 UTC, giving "13/Feb/21
        // 10:15 AM". This means the test assumes the export uses the same zone as the test JVM.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MMM/yy hh:mm a").withZone(ZoneId.systemDefault());
        String expectedValue = dateTime.format(formatter);

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(expectedValue), NUM_ISSUES, schemaVersion);
    }


    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithMultiCheckboxesCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "multi checkboxes field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.MULTI_CHECKBOXES);
        // Three options exist but only the first two are set on the issues below.
        createOption(customField, SELECTED_OPTION_1);
        createOption(customField, SELECTED_OPTION_2);
        createOption(customField, NOT_SELECTED_OPTION);
        randomIssues.forEach(issue -> {

            // Multi-value payload: a list of {"value": option} maps, one per selected option. The
            // expected text lists them in the same order as this list.
            setCustomField(issue, customField, asList(
                singletonMap(VALUE_KEY, SELECTED_OPTION_1),
                singletonMap(VALUE_KEY, SELECTED_OPTION_2)));

        });

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(SELECTED_OPTION_1, SELECTED_OPTION_2), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithMultiSelectCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "multi select field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.MULTI_SELECT);
        createOption(customField, SELECTED_OPTION_1);
        createOption(customField, SELECTED_OPTION_2);
        createOption(customField, NOT_SELECTED_OPTION);
        randomIssues.forEach(issue -> {

            // Same payload and expected text as the multi checkboxes test. The two tests differ
            // only in the field type passed to prepareCustomField.
            setCustomField(issue, customField, asList(
                singletonMap(VALUE_KEY, SELECTED_OPTION_1),
                singletonMap(VALUE_KEY, SELECTED_OPTION_2)));

        });

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(SELECTED_OPTION_1, SELECTED_OPTION_2), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithFloatCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "float numeric field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.FLOAT);
        // Sent as a float literal. The expected CSV text is the plain decimal "20.3", with no
        // extra digits.
        randomIssues.forEach(issue -> setCustomField(issue, customField, 20.3f));
        final String expectedFieldValue = "20.3";

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(expectedFieldValue), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithImportIdCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "Import id numeric field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.IMPORT_ID);
        // 1.5 is exact in binary floating point, so the expected text "1.5" does not depend on how
        // the float is widened or printed.
        randomIssues.forEach(issue -> setCustomField(issue, customField, 1.5f));
        final String expectedFieldValue = "1.5";

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(expectedFieldValue), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithRadioButtonsCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "radio buttons field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.RADIO_BUTTONS);
        // Only two options here, since a radio field takes one value. SELECTED_OPTION_1 is set,
        // NOT_SELECTED_OPTION must not appear.
        createOption(customField, SELECTED_OPTION_1);
        createOption(customField, NOT_SELECTED_OPTION);
        randomIssues.forEach(issue -> {


            // Single-value payload: one map rather than a list. The expected text is still wrapped
            // as a one-element list, [["selected option 1"]].
            setCustomField(issue, customField, singletonMap(VALUE_KEY, SELECTED_OPTION_1));

        });

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(SELECTED_OPTION_1), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithSelectCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "select field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.SELECT);
        createOption(customField, SELECTED_OPTION_1);
        createOption(customField, NOT_SELECTED_OPTION);
        randomIssues.forEach(issue -> {

            // Same single-map payload and expected text as the radio buttons test.
            setCustomField(issue, customField, singletonMap(VALUE_KEY, SELECTED_OPTION_1));

        });

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(SELECTED_OPTION_1), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithTextFieldCF(int schemaVersion) {
        // Given
        String sampleValue = "test ";
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "text field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.TEXT_FIELD);
        // The value ends in a space, and wrap keeps it, so the export must not trim text fields:
        // the expected text is [["test "]].
        randomIssues.forEach(issue -> setCustomField(issue, customField, sampleValue));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(sampleValue), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithUserPickerCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "user picker field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.USER_PICKER);
        // Users are referenced by name, and the expected export holds that same name, [["admin"]].
        randomIssues.forEach(issue -> setCustomField(issue, customField, singletonMap("name", SAMPLE_USER_1)));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(SAMPLE_USER_1), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithDatePickerCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "date picker field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.DATE_PICKER);
        ZoneId zoneId = ZoneId.of("UTC");
        ZoneOffset zoneOffset = ZoneOffset.UTC;
        // ZoneOffset.UTC has the id "Z", so the value sent is "2021-02-13T11:15:00.000Z".
        String testValue = "2021-02-13T11:15:00.000" + zoneOffset.getId();
        randomIssues.forEach(issue -> setCustomField(issue, customField, testValue));

        // Subtracting 11 hours 15 minutes gives midnight of the same day, 2021-02-13T00:00Z. So
        // the test expects a date picker to drop the time of day and export midnight of the date.
        ZonedDateTime dateTime = ZonedDateTime.parse(testValue).minusHours(11).minusMinutes(15);
        // Formatted in UTC with hh (1 to 12) and a, midnight renders as "13/Feb/21 12:00 AM" in an
        // English locale.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MMM/yy hh:mm a").withZone(zoneId);
        String expectedValue = dateTime.format(formatter);

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(expectedValue), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithGroupPickerCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "group picker field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.GROUP_PICKER);
        // Groups are referenced by name, like users, and the expected export is the group name.
        randomIssues.forEach(issue -> setCustomField(issue, customField, singletonMap("name", GROUP_ADMINS)));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(GROUP_ADMINS), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithMultiGroupPickerCF(int schemaVersion) {
        // Given
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "multi group picker field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.MULTI_GROUP_PICKER);
        // List of name maps, so the expected text holds both group names in list order.
        randomIssues.forEach(issue -> setCustomField(issue, customField, asList(
            singletonMap("name", GROUP_ADMINS),
            singletonMap("name", GROUP_USERS))));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(GROUP_ADMINS, GROUP_USERS), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithMultiUserCF(int schemaVersion) {
        // Given
        coreResources.usersAndGroups().addUser(SAMPLE_USER_2);
        // SAMPLE_USER_2 is added just before this, so both names in the payload below refer to
        // existing users.
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "multi user picker field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.MULTI_USER_PICKER);
        randomIssues.forEach(issue -> setCustomField(issue, customField, asList(
            singletonMap("name", SAMPLE_USER_1),
            singletonMap("name", SAMPLE_USER_2))));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(SAMPLE_USER_1, SAMPLE_USER_2), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithProjectPickerCF(int schemaVersion) {
        // Given
        coreResources.usersAndGroups().addUser(SAMPLE_USER_2);
        final User assignee = getRandomAssignableUser();
        final User reporter = getRandomAssignableUser();
        // Creates the project directly rather than through createIssuesAndMarkThemAsDone, because
        // the test needs the project's id for the payload.
        final JsonPath project = CoreResources.createProject(reporter, PROJECT_NAME, "Description");
        String projectId = project.getString("id");
        Set<String> randomIssues = createTasksAndMarkThemAsDone(NUM_ISSUES, project, assignee, reporter);
        final String fieldName = "project picker field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.PROJECT_PICKER);
        // The payload refers to the project by id, but the expected export is the project's name,
        // PROJECT_NAME. So the exporter must resolve the id to a name.
        randomIssues.forEach(issue -> setCustomField(issue, customField, singletonMap("id", projectId)));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(PROJECT_NAME), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithVersionCF(int schemaVersion) {
        // Given
        final User assignee = getRandomAssignableUser();
        final User reporter = getRandomAssignableUser();
        final JsonPath project = CoreResources.createProject(reporter, PROJECT_NAME, "Description");
        // The key, not the id, is what createVersion takes.
        String projectKey = project.getString("key");
        Set<String> randomIssues = createTasksAndMarkThemAsDone(NUM_ISSUES, project, assignee, reporter);
        // The version is created before any issue refers to it by name in setCustomField below.
        CoreResources.createVersion(projectKey, SAMPLE_VERSION_1);
        final String fieldName = "version picker field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.VERSION);
        // Single-version payload by name. The expected export is the version name, [["1.5"]].
        randomIssues.forEach(issue -> setCustomField(issue, customField, singletonMap("name", SAMPLE_VERSION_1)));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(SAMPLE_VERSION_1), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithMultiVersionCF(int schemaVersion) {
        // Given
        final User assignee = getRandomAssignableUser();
        final User reporter = getRandomAssignableUser();
        final JsonPath project = CoreResources.createProject(reporter, PROJECT_NAME, "Description");
        String projectKey = project.getString("key");
        Set<String> randomIssues = createTasksAndMarkThemAsDone(NUM_ISSUES, project, assignee, reporter);
        CoreResources.createVersion(projectKey, SAMPLE_VERSION_1);
        // Both versions exist in the project before the list payload below refers to them.
        CoreResources.createVersion(projectKey, SAMPLE_VERSION_2);
        final String fieldName = "multi version picker field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.MULTI_VERSION);
        randomIssues.forEach(issue -> setCustomField(issue, customField, asList(
                singletonMap("name", SAMPLE_VERSION_1),
                singletonMap("name", SAMPLE_VERSION_2))));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField,
                wrap(SAMPLE_VERSION_1, SAMPLE_VERSION_2), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithUrlCF(int schemaVersion) {
        // Given
        String sampleValue = "https://vendor.example";
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "url field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.URL);
        // Stored and expected unchanged, so the export must pass URL text through as is.
        randomIssues.forEach(issue -> setCustomField(issue, customField, sampleValue));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(sampleValue), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void producesCorrectCsvOutput_whenExportingDataWithReadOnlyCF(int schemaVersion) {
        // Given
        String sampleValue = "some value";
        Set<String> randomIssues = createIssuesAndMarkThemAsDone();
        final String fieldName = "readonly field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.READ_ONLY_FIELD);
        // The read-only field is set through the same setCustomField call as the other types, and
        // the value is expected unchanged in the export.
        randomIssues.forEach(issue -> setCustomField(issue, customField, sampleValue));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(sampleValue), NUM_ISSUES, schemaVersion);
    }

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    public void optedOutIssues_shouldNotExportExportableCustomFields(int schemaVersion) {
        // Given
        final String ACTIVE_PROJECT_KEY = "AP";
        final String OPTED_OUT_PROJECT_KEY = "OOP";
        // Active and opted-out counts differ (3 and 2), so a wrong row count shows which project
        // leaked into the export.
        final int NUM_ACTIVE_ISSUES = 3;
        final int NUM_OPTED_OUT_ISSUES = 2;
        Set<String> activeIssueKeys = createIssuesInProjectAndMarkThemAsDone(ACTIVE_PROJECT_KEY, NUM_ACTIVE_ISSUES);
        Set<String> optedOutIssueKeys = createIssuesInProjectAndMarkThemAsDone(OPTED_OUT_PROJECT_KEY, NUM_OPTED_OUT_ISSUES);
        final String sampleValue = "test";
        final String fieldName = "text area field";
        String customField = prepareCustomField(fieldName, CustomFieldProp.TEXT_AREA);
        activeIssueKeys.forEach(issue -> setCustomField(issue, customField, sampleValue));
        // Opted-out issues get the same value as active ones, so the value is present in the data
        // and only the opt-out can keep those rows out.
        optedOutIssueKeys.forEach(issue -> setCustomField(issue, customField, sampleValue));
        // The opt-out is registered after the values are set and before the export is triggered,
        // so the filtering must happen during the export itself.
        addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));

        // When
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // Then
        doCsvExportableFieldsAssertions(fieldName, customField, wrap(sampleValue), NUM_ACTIVE_ISSUES, schemaVersion);
        // The row count above is NUM_ACTIVE_ISSUES (3) rather than all 5 issues. This call then
        // checks by issue id that none of the 2 opted-out issues appears in either exported file.
        assertExportDoesNotContainIssuesWithKeys(optedOutIssueKeys);

        // finally
        deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));
    }

    /**
     * Each call creates a new project with the same name and two randomly picked assignable users,
     * then returns the keys of NUM_ISSUES tasks created and marked done in it.
     */
    private Set<String> createIssuesAndMarkThemAsDone() {
        final User assignee = getRandomAssignableUser();
        final User reporter = getRandomAssignableUser();
        final JsonPath project = CoreResources.createProject(reporter, PROJECT_NAME, "Description");
        return createTasksAndMarkThemAsDone(NUM_ISSUES, project, assignee, reporter);
    }

    /**
     * Formats the expected exported value of a custom field: the values are quoted, joined with "," and wrapped
     * in [[ and ]], e.g. [["123"]].
     */
    private String wrap(String value) {
        // The value is inserted without escaping, so callers pass text already in its exported
        // form. The text-area test, for example, passes literal backslash sequences this way.
        // wrap("1.5") gives [["1.5"]].
        return String.format("[[\"%s\"]]", value);
    }

    /**
     * Two values are quoted separately and joined with a comma. For example, wrap("1.5", "2.3")
     * gives [["1.5","2.3"]], so the argument order must match the exported order.
     */
    private String wrap(String value1, String value2) {
        return String.format("[[\"%s\",\"%s\"]]", value1, value2);
    }

    private void assertExportDoesNotContainIssuesWithKeys(Set<String> issueKeys) {
        // When
        List<CsvRecord> exportedIssues = CsvFileHelper.dumpCsvFile(Product.JIRA, "issues");
        // The issues file identifies an issue in its "id" column and the issue_fields file in its
        // "issue_id" column. Both are checked.
        List<CsvRecord> exportedCustomFields = CsvFileHelper.dumpCsvFile(Product.JIRA, "issue_fields");

        // Then
        Set<Long> issueIds = issueKeys.stream()
                .map(CoreResources::getIssue)
                .map(issue -> issue.getLong("id"))
                .collect(Collectors.toSet());
        // The exported files hold numeric ids, not keys, so the keys are first resolved to ids
        // through CoreResources.getIssue above. Only membership is checked, so repeated ids in
        // these lists are harmless.
        List<Long> exportedIssueIdsInIssuesFile = exportedIssues.stream()
                .map(issue -> issue.getLong("id"))
                .collect(Collectors.toList());
        List<Long> exportedIssueIdsInCustomFieldsFile = exportedCustomFields.stream()
                .map(issueField -> issueField.getLong("issue_id"))
                .collect(Collectors.toList());
        // Fails if any opted-out issue id appears among the exported issue ids, checked separately
        // for each file.
        assertThat(exportedIssueIdsInIssuesFile).doesNotContainAnyElementsOf(issueIds);
        assertThat(exportedIssueIdsInCustomFieldsFile).doesNotContainAnyElementsOf(issueIds);
    }

}
