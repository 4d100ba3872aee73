/*
 * Integration tests that create Jira projects and issues, move them through workflow transitions,
 * run an issue-history export, and read the resulting "issue_history" CSV back into
 * IssueHistoryDetails rows. All the checks go through one path: each row is parsed by
 * recordToIssueHistoryDetails and compared with the changelog Jira returns over REST for that
 * issue. Then its status-category additional information and its author id are checked. Each test
 * enables the issue-history export feature first and disables it as its last step. Individual
 * tests add checks for from-date filtering and minute truncation, truncation of long field values,
 * issues with empty changelogs, a deleted intermediate status and opted-out projects.
 */
package it.com.tormevex.business.insights.jira.rest.historical;

import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.atlassian.business.insights.jira.extract.history.api.IssueHistoryDetails;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.jira.testkit.beans.Status;
import com.atlassian.jira.testkit.client.restclient.ChangeLog;
import com.atlassian.jira.testkit.client.restclient.Issue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;
import it.util.CsvStringUtils;
import it.util.RestResponse;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.SetUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import static com.atlassian.business.insights.utils.Product.JIRA;
import static helpers.DateTimeUtil.nowMinus;
import static helpers.HistoricalHelper.authorMatches;
import static helpers.HistoricalHelper.changelogIdMatches;
import static helpers.HistoricalHelper.createdDateMatches;
import static helpers.HistoricalHelper.expectedNonNull;
import static org.assertj.core.api.Assertions.assertThat;

@SuppressWarnings("StaticVariableName")
public class HistoricalDataIT extends JiraIntegrationTestBase
{
    /**
     * Number of issues each project-creating helper makes, so every test that uses them works on
     * five issues per project.
     */
    private static final int NUM_ISSUES = 5;

    private static final String PROJECT_NAME_1 = "Sample project 1";
    private static final String PROJECT_NAME_2 = "Sample project 2";
    private static final String DESCRIPTION_FIELD = "description";
    /**
     * Together with JIRA_FIELD_TYPE, identifies a status-change row in isIssueStatusChange; only
     * such rows must carry status-category data.
     */
    private static final String STATUS_FIELD = "status";
    private static final String JIRA_FIELD_TYPE = "jira";

    /**
     * Workflow step ids used as the ends of the two transitions added in
     * addStatusToWorkflowAndPublish: Done to the custom step, then the custom step to To Do.
     */
    private static final int TODO_STEP_ID = 1;
    private static final int DONE_STEP_ID = 3;

    private static final int CUSTOM_STATUS_STEP_ID = 4;
    private static final String CUSTOM_STATUS_NAME = "Awesome";

    /**
     * Keyed by status name, not id: getExpectedValuesForOldAndNewStatuses looks up a row's
     * from_string and to_string here. A status name missing from this map gives a null category
     * and fails that lookup with a NullPointerException.
     */
    private static final Map<String, Map<String, String>> STATUS_ID_TO_CATEGORY = ImmutableMap.of(
        "Awesome", ImmutableMap.of(
            "name", "",
            "id", ""
        ),
        "To Do", ImmutableMap.of(
            "name", "New",
            "id", "2"
        ),
        "Done", ImmutableMap.of(
            "name", "Complete",
            "id", "3"
        )
    );


    /**
     * Must match the literal names queried in transitionIssueFromDoneToToDoThroughCustomStatus, or
     * the JsonPath lookup finds no transition id.
     */
    private static final String TRANSITION_TO_CUSTOM_STATUS = "XXX";

    private static final String TRANSITION_FROM_CUSTOM_STATUS = "XXY";

    @Test
    void exportsCorrectChangeHistory_whenExportedWithInitialDataAndFromDateProvided() throws Throwable
    {
        enableIssueHistoryExportFeature();

        // given
        Set<String> issueKeys = initIssuesAndMarkThemAsDone(PROJECT_NAME_1);
        // Wrapped in an Executable so it is handed to triggerExportsThenAssert as a deferred
        // check, not run at this point.
        Executable assertion = () ->
        {
            List<IssueHistoryDetails> exportedIssueHistoryDetails = getExportedIssueHistory();
            assertExportedIssueHistoryData(exportedIssueHistoryDetails, issueKeys);
        };

        // then
        triggerExportsThenAssert(assertion);
        disableIssueHistoryExportFeature();
    }

    @Test
    void exportsCorrectChangeHistory_whenMultipleAuthorsMakeChanges()
    {
        enableIssueHistoryExportFeature();

        // Three distinct users, each added to the developer group, so that changelog entries end
        // up with different authors.
        User assignee = createUserWithPassword("assignee", "assignee");
        User reporter = createUserWithPassword("reporter", "reporter");
        User another = createUserWithPassword("another", "another");
        CoreResources.addUserToGroup(reporter.getUsername(), "jira-developers");
        CoreResources.addUserToGroup(assignee.getUsername(), "jira-developers");
        CoreResources.addUserToGroup(another.getUsername(), "jira-developers");
        JsonPath project = CoreResources.createProject(reporter, PROJECT_NAME_1, "Description");
        Set<String> issueKeys = createTasks(NUM_ISSUES, project, assignee, reporter);

        // only first issue arrived to state Done
        CoreResources.transitionIssue(issueKeys.stream().findFirst().get(), "Done", another.getUsername(), another.getPassword());
        // only last issue arrived to state Done
        CoreResources.transitionIssue(issueKeys.stream().skip(issueKeys.size()-1).findFirst().get(), "Done", assignee.getUsername(), assignee.getPassword());

        triggerAndWaitForSuccessfulExport();

        List<IssueHistoryDetails> exportedIssueHistoryDetails = getExportedIssueHistory();
        // This check verifies each exported author key against the changelog and that the author
        // id matches that key's user.
        assertExportedIssueHistoryData(exportedIssueHistoryDetails, issueKeys);
        disableIssueHistoryExportFeature();
    }

    @Test
    void exportsCorrectChangeHistory_whenExportedWithInitialDataAndNoFromDateProvided()
    {
        enableIssueHistoryExportFeature();

        // given
        Set<String> issueKeys = initIssuesAndMarkThemAsDone(PROJECT_NAME_1);

        // when
        triggerAndWaitForDefaultExport();

        List<IssueHistoryDetails> exportedIssueHistory = getExportedIssueHistory();

        // then
        assertExportedIssueHistoryData(exportedIssueHistory, issueKeys);
        disableIssueHistoryExportFeature();
    }


    @Test
    void exportsAllChangeHistorySinceFromDateMinute_whenExportFromDateHasSecondsAndMillis()
    {
        enableIssueHistoryExportFeature();

        // given
        Instant fromDate = Instant.now();
        Set<String> issueKeys = initIssuesAndMarkThemAsDone(PROJECT_NAME_2);

        // when
        triggerAndWaitForExport(format(fromDate));

        // then
        List<IssueHistoryDetails> exportedIssueHistoryDetails = getExportedIssueHistory();
        assertExportedIssueHistoryData(exportedIssueHistoryDetails, issueKeys);

        // Every exported row must be created no earlier than fromDate, which shows the export
        // applied the from date.
        assertIssueHistoryCreatedAfterDate(exportedIssueHistoryDetails, format(fromDate));

        // the date is truncated to minutes, example: if was 11:56:48.850 it is sent as 11:56:00.000Z
        String exportFrom = RestResponse.extractSuccessfulProcessStatusResponse(getExportStatus()).getConfig().getExportFrom();
        // The export's recorded exportFrom must equal fromDate cut to whole minutes, not the exact
        // instant sent.
        assertThat(DateConversionUtil.parseIsoOffsetDatetime(exportFrom)).isEqualTo(fromDate.truncatedTo(ChronoUnit.MINUTES));
        disableIssueHistoryExportFeature();
    }

    @Test
    void exportsChangeHistoryWithCorrectFromDate_whenManyExportsTriggered()
    {
        enableIssueHistoryExportFeature();

        // given
        Set<String> issueKeysBefore = initIssuesAndMarkThemAsDone(PROJECT_NAME_1);

        // Moves the first batch's updated time back one minute so those issues fall before the
        // from date used by the second export.
        issueKeysBefore.forEach(issueKey -> coreResources.issues().changeUpdated(issueKey, nowMinus(1, ChronoUnit.MINUTES)));

        // time after the first issues were created
        String now = format(Instant.now().truncatedTo(ChronoUnit.MINUTES));
        Set<String> issueKeysAfter = initIssuesAndMarkThemAsDone(PROJECT_NAME_2);

        Set<String> allIssueKeys = SetUtils.union(issueKeysBefore, issueKeysAfter);

        // First export has no from date, so it must contain history for both batches.
        triggerAndWaitForSuccessfulExport();
        List<IssueHistoryDetails> exportedIssueHistoryDetails = getExportedIssueHistory();
        assertExportedIssueHistoryData(exportedIssueHistoryDetails, allIssueKeys);

        // when
        triggerAndWaitForExport(now);
        exportedIssueHistoryDetails = getExportedIssueHistory();

        // then 2nd export contains only issues from after given date
        assertExportedIssueHistoryData(exportedIssueHistoryDetails, issueKeysAfter);
        assertIssueHistoryCreatedAfterDate(exportedIssueHistoryDetails, now);
        disableIssueHistoryExportFeature();
    }

    @Test
    void exportsNoChangeHistory_whenThereAreEmptyChangelogs()
    {
        enableIssueHistoryExportFeature();

        // given
        User reporter = getRandomAssignableUser();
        String projectKey = (String) CoreResources.createProject(reporter).get("key");
        // The issue is created and never edited, so its changelog has no entries and it must
        // produce no exported row.
        Long issueIdEmptyChangelog = createIssueWithEmptyChangelog(projectKey);

        Set<String> issueKeys = initIssuesAndMarkThemAsDone(PROJECT_NAME_1);

        // when
        triggerAndWaitForSuccessfulExport();

        // then
        List<IssueHistoryDetails> issueHistoryDetails = getExportedIssueHistory();
        assertExportedIssueHistoryData(issueHistoryDetails, issueKeys);
        // orElseThrow(expectedNonNull()) also makes every exported row carry an issue id.
        assertThat(issueHistoryDetails)
            .noneMatch(historyDetail -> historyDetail.getIssueId()
                .orElseThrow(expectedNonNull())
                .equals(issueIdEmptyChangelog));
        disableIssueHistoryExportFeature();
    }

    @Test
    void exportsIssueHistoryWithTruncatedField_whenFieldIsTooLong()
    {
        // Example: each description is set to 2100 asterisks, and every exported description row's
        // to_string must be exactly 2000 asterisks.
        final int descriptionLengthLimit = 2000;
        final int exceedingLength = descriptionLengthLimit + 100;
        enableIssueHistoryExportFeature();

        Set<String> issueKeys = initIssuesAndMarkThemAsDone(PROJECT_NAME_1);

        // when
        issueKeys.forEach(issueKey -> coreResources.issues().setDescription(issueKey, generateText(exceedingLength)));

        triggerAndWaitForExport();

        // then
        List<IssueHistoryDetails> descriptionChanges = getExportedIssueHistory().stream()
            .filter(change -> change.getField()
                .orElseThrow(expectedNonNull())
                .equals(DESCRIPTION_FIELD))
            .collect(Collectors.toList());
        assertThat(descriptionChanges)
            .allMatch(change -> change.getToString()
                .orElseThrow(expectedNonNull())
                .equals(generateText(descriptionLengthLimit)));
        disableIssueHistoryExportFeature();
    }

    @Test
    void exportsIssueHistoryWithAdditionalInformation_whenTheIntermediateStatusWasDeleted() throws Exception
    {
        enableIssueHistoryExportFeature();
        // given
        Set<String> issueKeys = initIssuesAndMarkThemAsDone(PROJECT_NAME_1);

        // Only one issue is routed through the custom status; the others keep their plain To Do to
        // Done history.
        String issueKey = issueKeys.iterator().next();
        String projectKey = CoreResources.getIssue(issueKey).getString("fields.project.key");
        // Relies on the project's workflow name containing the project key; see
        // getWorkflowForProject.
        String workflowName = getWorkflowForProject(projectKey);

        String statusId = createStatusInJira();

        addStatusToWorkflowAndPublish(statusId, workflowName);

        // After this, the issue's changelog records Done to the custom status and the custom
        // status to To Do.
        transitionIssueFromDoneToToDoThroughCustomStatus(issueKey);

        // The status is taken out of the published workflow before it is deleted from Jira. The
        // changelog then refers to a status that no longer exists, and the "Awesome" entry in
        // STATUS_ID_TO_CATEGORY supplies the category values expected for those rows.
        CoreResources.deleteStatusFromWorkflowAndPublish(statusId, workflowName);
        deleteStatusFromJira(statusId);

        triggerAndWaitForExport();

        List<IssueHistoryDetails> issueHistoryDetails = getExportedIssueHistory();

        // then
        assertExportedIssueHistoryData(issueHistoryDetails, issueKeys);
        disableIssueHistoryExportFeature();
    }

    @Test
    void shouldOnlyExportChangeHistoryForNonOptedOutProject_whenExportedWithOptedOutProject() throws Throwable
    {
        enableIssueHistoryExportFeature();

        //given
        final String ACTIVE_PROJECT_KEY = "AP";
        final String OPTED_OUT_PROJECT_KEY = "OOP";
        // Both projects get five done issues, but only the active keys are expected; any row from
        // the opted-out project fails the key check in assertIssueHistoryAgainstDatabaseState.
        Set<String> activeIssueKeys = createIssuesInProjectAndMarkThemAsDone(ACTIVE_PROJECT_KEY, 5);
        createIssuesInProjectAndMarkThemAsDone(OPTED_OUT_PROJECT_KEY, 5);
        Executable assertion = () ->
        {
            List<IssueHistoryDetails> exportedIssueHistoryDetails = getExportedIssueHistory();
            assertExportedIssueHistoryData(exportedIssueHistoryDetails, activeIssueKeys);
        };

        //when
        addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));

        // then
        triggerExportsThenAssert(assertion);
        disableIssueHistoryExportFeature();
        // Removes the opt-out after the feature is disabled, so the project is no longer opted out
        // once this test finishes.
        deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(OPTED_OUT_PROJECT_KEY));
    }

    private String createStatusInJira()
    {
        Status status = coreResources.status().createStatus(CUSTOM_STATUS_NAME, "My custom issue status");
        return status.getId();
    }

    private void deleteStatusFromJira(String statusId)
    {
        // The status id returned as a string by createStatusInJira is parsed back to an int; a
        // non-numeric id would throw NumberFormatException.
        coreResources.status().deleteStatus(Integer.parseInt(statusId));
    }

    private static void addStatusToWorkflowAndPublish(String statusId, String workflowName)
    {
        // The status must be in the workflow before transitions can use its step; the draft is
        // then published so the issue's workflow offers the new transitions.
        CoreResources.addStatusToWorkflow(statusId, workflowName);

        CoreResources.addTransitionToWorkflow(
            TRANSITION_TO_CUSTOM_STATUS,
            DONE_STEP_ID,
            CUSTOM_STATUS_STEP_ID,
            workflowName);

        CoreResources.addTransitionToWorkflow(
            TRANSITION_FROM_CUSTOM_STATUS,
            CUSTOM_STATUS_STEP_ID,
            TODO_STEP_ID,
            workflowName);
        CoreResources.publishWorkflowDraft(workflowName);
    }

    private void transitionIssueFromDoneToToDoThroughCustomStatus(String issueKey)
    {
        // Transition ids are looked up by name among the transitions available to the issue in its
        // current status. This is why the second lookup happens only after the first transition
        // has moved the issue.
        int transitionIdToCustomStatus = CoreResources.getIssueTransitions(issueKey)
            .getInt("transitions.find { it.name == 'XXX' }.id");

        coreResources.issues().transitionIssue(issueKey, transitionIdToCustomStatus);

        int transitionIdFromCustomStatus = CoreResources.getIssueTransitions(issueKey)
            .getInt("transitions.find { it.name == 'XXY' }.id");

        coreResources.issues().transitionIssue(issueKey, transitionIdFromCustomStatus);
    }

    private List<IssueHistoryDetails> getExportedIssueHistory()
    {
        // Reads every record of the latest issue_history CSV; each record becomes one
        // IssueHistoryDetails, and a parse failure aborts the stream.
        List<CsvRecord> exportedIssueHistoryCsv = CsvFileHelper.dumpCsvFile(JIRA, "issue_history");

        return exportedIssueHistoryCsv.stream()
            .map(this::parseToIssueHistoryDetails)
            .collect(Collectors.toList());
    }

    private void assertExportedIssueHistoryData(
        List<IssueHistoryDetails> exportedIssueHistoryDetails,
        Set<String> issueKeys)
    {
        // Runs the checks against the REST changelog first, then the checks on additional
        // information and author id.
        assertIssueHistoryAgainstDatabaseState(exportedIssueHistoryDetails, issueKeys);
        assertIssueHistoryEnhancedData(exportedIssueHistoryDetails);
    }

    private void assertIssueHistoryAgainstDatabaseState(
        List<IssueHistoryDetails> exportedIssueHistoryDetails,
        Set<String> exportedIssuesKeys)
    {
        exportedIssueHistoryDetails.forEach(historyDetail ->
        {
            // Fetches the live issue with its changelog expanded, using the row's issue id; a row
            // without an issue id fails through expectedNonNull.
            Issue issue = CoreResources.issueClient()
                .get(
                    historyDetail.getIssueId().map(String::valueOf).orElseThrow(expectedNonNull()),
                    Issue.Expand.changelog);
            assertThat(exportedIssuesKeys).contains(issue.key);

            // Takes the first history entry whose id, author key and created date all match the
            // row. If none matches, the empty list makes the anySatisfy below fail.
            List<ChangeLog.HistoryItem> matchingHistoryItems = issue.changelog.histories.stream()
                .filter(history -> changelogIdMatches(historyDetail, history.id) &&
                    authorMatches(historyDetail, history.author.key) &&
                    createdDateMatches(historyDetail, history.created))
                .findFirst()
                .map(history -> history.items)
                .orElse(Collections.emptyList());

            // At least one item in the matched entry must equal the row on field, field type,
            // from, from string, to and to string; empty Optionals compare as null.
            assertThat(matchingHistoryItems).anySatisfy(historyItem ->
            {
                assertThat(historyItem.getField()).isEqualTo(historyDetail.getField().orElse(null));
                assertThat(historyItem.getFieldtype()).isEqualTo(historyDetail.getFieldType().orElse(null));
                assertThat(historyItem.getFrom()).isEqualTo(historyDetail.getFrom().orElse(null));
                assertThat(historyItem.getFromString()).isEqualTo(historyDetail.getFromString().orElse(null));
                assertThat(historyItem.getTo()).isEqualTo(historyDetail.getTo().orElse(null));
                assertThat(historyItem.getToString()).isEqualTo(historyDetail.getToString().orElse(null));
            });
        });
    }

    private void assertIssueHistoryEnhancedData(List<IssueHistoryDetails> exportedIssueHistoryDetails)
    {
        assertAdditionalInformation(exportedIssueHistoryDetails);
        assertIssueHistoryAuthorId(exportedIssueHistoryDetails);
    }

    private void assertAdditionalInformation(List<IssueHistoryDetails> exportedIssueHistoryDetails)
    {
        for (IssueHistoryDetails issueHistoryDetails : exportedIssueHistoryDetails)
        {
            // Example: a status row from "To Do" to "Done" expects old category id "2" and name
            // "New", and new category id "3" and name "Complete".
            if (isIssueStatusChange(issueHistoryDetails))
            {
                Map<String, Object> expectedValue = getExpectedValuesForOldAndNewStatuses(
                    issueHistoryDetails.getFromString().orElse(null),
                    issueHistoryDetails.getToString().orElse(null));
                assertThat(issueHistoryDetails.getAdditionalInformation()).hasValue(expectedValue);
            }
            else
            {
                // Rows that are not status changes must carry an empty map, not an absent value.
                assertThat(issueHistoryDetails.getAdditionalInformation()).hasValue(ImmutableMap.of());
            }
        }
    }

    private Map<String, Object> getExpectedValuesForOldAndNewStatuses(String oldStatus, String newStatus)
    {
        Map<String, String> oldCategory = STATUS_ID_TO_CATEGORY.get(oldStatus);
        Map<String, String> newCategory = STATUS_ID_TO_CATEGORY.get(newStatus);

        return ImmutableMap.of(
            "old_status_category_id", oldCategory.get("id"),
            "old_status_category_name", oldCategory.get("name"),
            "new_status_category_id", newCategory.get("id"),
            "new_status_category_name", newCategory.get("name")
        );
    }

    private boolean isIssueStatusChange(IssueHistoryDetails issueHistoryDetails)
    {
        // Both the field name and the field type must match, so a non-Jira field named "status"
        // counts as an ordinary change.
        return STATUS_FIELD.equals(issueHistoryDetails.getField().orElse(null)) &&
            JIRA_FIELD_TYPE.equals(issueHistoryDetails.getFieldType().orElse(null));
    }

    private void assertIssueHistoryCreatedAfterDate(List<IssueHistoryDetails> issueHistoryDetails, String date)
    {
        issueHistoryDetails.forEach(historyDetail ->
            assertThat(historyDetail.getCreatedDate().orElseThrow(expectedNonNull())).isAfterOrEqualTo(date));
    }

    private void assertIssueHistoryAuthorId(List<IssueHistoryDetails> issueHistoryDetails)
    {
        issueHistoryDetails.forEach(historyDetail -> {
            // With an author key, the exported author id must equal the id looked up for that key;
            // without a key, the author id must be absent as well.
            if(historyDetail.getAuthorKey().isPresent())
            {
                assertThat(historyDetail.getAuthorId().get()).isEqualTo(getUserIdByKey(historyDetail.getAuthorKey().get()));
            } else {
                assertThat(historyDetail.getAuthorId()).isNotPresent();
            }
        });
    }

    /**
     * Wraps the checked JsonProcessingException so the method can be used as a stream mapper in
     * getExportedIssueHistory.
     */
    private IssueHistoryDetails parseToIssueHistoryDetails(CsvRecord record) throws RuntimeException
    {
        try
        {
            return recordToIssueHistoryDetails(record);
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    private static IssueHistoryDetails recordToIssueHistoryDetails(CsvRecord csvRecord) throws JsonProcessingException
    {
        // Maps the CSV columns in the order the IssueHistoryDetails constructor takes them. The
        // from and to columns go through blankToNullString so that empty cells compare equal to
        // null values in the REST changelog.
        return new IssueHistoryDetails(
            csvRecord.getLong("issue_id"),
            csvRecord.getLong("changelog_id"),
            new Timestamp(csvRecord.getInstantAsEpochMilli("created_date")),
            csvRecord.get("field_type"),
            csvRecord.get("field"),
            CsvStringUtils.blankToNullString(csvRecord.get("from")),
            CsvStringUtils.blankToNullString(csvRecord.get("from_string")),
            CsvStringUtils.blankToNullString(csvRecord.get("to")),
            CsvStringUtils.blankToNullString(csvRecord.get("to_string")),
            csvRecord.get("author_key"),
            csvRecord.getLong("author_id"),
            csvRecord.getMapFromJsonString("additional_information")
        );
    }

    private Set<String> initIssuesAndMarkThemAsDone(String projectName)
    {
        // Assignee and reporter are picked independently and may be the same user.
        User assignee = getRandomAssignableUser();
        User reporter = getRandomAssignableUser();
        JsonPath project = CoreResources.createProject(reporter, projectName, "Description");
        // Returns the keys of the NUM_ISSUES tasks, each created and moved to Done, so each one
        // has at least a status-change history row.
        return createTasksAndMarkThemAsDone(NUM_ISSUES, project, assignee, reporter);
    }

    private Long createIssueWithEmptyChangelog(String projectKey)
    {
        return Long.valueOf(coreResources.issues().createIssue(projectKey, "empty summary").id);
    }

    private String getWorkflowForProject(String projectKey)
    {
        // Picks the first workflow whose name contains the project key; if none does,
        // expectedNonNull's exception ends the test.
        return coreResources.workflow().getWorkflows().stream()
            .filter(workflow -> workflow.contains(projectKey))
            .findFirst()
            .orElseThrow(expectedNonNull());
    }

    private static String format(Instant fromDate)
    {
        // Renders the instant in UTC, so the string ends with the "Z" offset the export API and
        // the created-date comparisons use.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
            ZonedDateTime.ofInstant(
                fromDate,
                ZoneOffset.UTC));
    }

    private static String generateText(int length)
    {
        // Returns `length` asterisks; used both to set the oversized description and to build the
        // expected truncated value.
        return Strings.repeat("*", length);
    }

}
