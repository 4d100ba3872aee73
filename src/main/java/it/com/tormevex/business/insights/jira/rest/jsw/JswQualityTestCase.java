/*
 * Builds a Jira Software data set and checks the exported CSV rows for it against the live issues
 * read back over REST. `prepareTestData` creates a software project, the epics, the plain issues
 * and a sprint. It then links each issue to an epic, puts every issue in the sprint and fills in
 * the epic fields. The expected-count getters and `assertDataAccuracy` read the lists, map and
 * sprint stored by `prepareTestData`, so they are only valid after it has run. Each epic is
 * checked against four custom field rows and each issue against two.
 */
package it.com.tormevex.business.insights.jira.rest.jsw;

import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.rest.api.issue.IssueCreateResponse;
import com.atlassian.jira.testkit.beans.CustomFieldResponse;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import helpers.SimpleCustomField;

import io.restassured.path.json.JsonPath;

import it.com.tormevex.business.insights.jira.rest.DataQualityTestCaseBase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;

import org.assertj.core.util.Lists;
import org.junit.Assert;

public class JswQualityTestCase extends DataQualityTestCaseBase
{
    private static final List<String> ISSUE_TYPES = ImmutableList.of("Story", "Bug", "Task");
    private static final List<String> EPIC_COLORS = ImmutableList.of("RED", "Blue", "Greeeen");
    private static final List<String> EPIC_STATUSES = ImmutableList.of("Done", "To Do", "In Progress");
    /**
     * Matches the four `SimpleCustomField` entries asserted per epic: name, color, story points
     * and status.
     */
    private static final int CUSTOM_FIELDS_PER_EPIC = 4;
    /**
     * Matches the two fields asserted per issue: sprint and epic link.
     */
    private static final int CUSTOM_FIELDS_PER_ISSUE = 2;

    private final int numberOfIssues;
    /**
     * Must be at least 1, because `addEpicLinkToJswIssues` divides by the epic count and takes the
     * first epic unconditionally.
     */
    private final int numberOfEpics;
    private CustomFieldResponse storyPointsCustomField;
    private CustomFieldResponse epicNameCustomField;
    private CustomFieldResponse epicStatusCustomField;
    private CustomFieldResponse epicColorCustomField;
    private List<IssueCreateResponse> jswEpics;
    private List<IssueCreateResponse> jswIssues;
    /**
     * Maps each issue key to the epic it was linked to, so the accuracy check can expect that
     * epic's id in the epic link row.
     */
    private Map<String, IssueCreateResponse> linkedTasksToEpics;
    private Sprint sprint;


    public JswQualityTestCase(final int numberOfIssues, final int numberOfEpics)
    {
        this.numberOfIssues = numberOfIssues;
        this.numberOfEpics = numberOfEpics;
    }

    @Override
    public void prepareTestData()
    {
        // The custom field responses must be looked up before `enableJswCustomFieldsForProject`,
        // which reads their ids.
        final String jswProjectKey = createJswProjectWithCustomFields();
        storyPointsCustomField = jswResources.getCustomFieldResponse("Story Points").get();
        epicStatusCustomField = jswResources.getCustomFieldResponse("Epic Status").get();
        epicColorCustomField = jswResources.getCustomFieldResponse("Epic Colo").get();
        epicNameCustomField = jswResources.getCustomFieldResponse("Epic Name").get();
        enableJswCustomFieldsForProject(jswProjectKey);

        jswEpics = createJswEpics(jswProjectKey, numberOfEpics);
        jswIssues = createRandomJswIssues(jswProjectKey, numberOfIssues);

        final String sprintName = "my-test-sprint";
        sprint = jswResources.createSprint(sprintName);

        // Runs after both the epic and issue lists exist, and after the sprint is created, because
        // `addSprintToJswIssue` reads the `sprint` field.
        linkedTasksToEpics = addEpicLinkToJswIssues(jswEpics, jswIssues);
        addSprintToJswIssue(jswIssues);

        populateEpicCustomFields(jswEpics);
    }

    @Override
    public int getExpectedIssuesNumber()
    {
        return jswEpics.size() + jswIssues.size();
    }

    @Override
    public int getExpectedCustomFieldsNumber()
    {
        // For example, 2 epics and 10 issues give 2 * 4 + 10 * 2 = 28 expected custom field rows.
        return jswEpics.size() * CUSTOM_FIELDS_PER_EPIC + jswIssues.size() * CUSTOM_FIELDS_PER_ISSUE;
    }

    @Override
    public int getExpectedSlaFieldsNumber()
    {
        return 0;
    }

    @Override
    public void assertDataAccuracy(final List<CsvRecord> exportedIssues, final List<CsvRecord> exportedCustomFields,
                                   final List<CsvRecord> exportedHistoricalItems, final int schemaVersion)
    {
        // Issue rows are matched by key through `filterCsv`, while custom field rows are matched
        // inside the helpers by numeric issue id.
        jswEpics.forEach(epic -> {
            final JsonPath epicJson = CoreResources.getIssue(epic.key);
            doIssueCsvAssertions(epicJson, filterCsv(exportedIssues, epic.key), schemaVersion);
            doCustomFieldsAssertionsForJswEpic(epicJson, exportedCustomFields);
        });

        jswIssues.forEach(issue -> {
            final JsonPath issueJson = CoreResources.getIssue(issue.key);
            // Always has an entry, because `addEpicLinkToJswIssues` records every issue in
            // `jswIssues`.
            final IssueCreateResponse epicForThisIssue = linkedTasksToEpics.get(issue.key);
            doIssueCsvAssertions(issueJson, filterCsv(exportedIssues, issue.key), schemaVersion);
            doCustomFieldsAssertionsForJswIssue(issueJson, exportedCustomFields, epicForThisIssue);
        });
    }

    private String createJswProjectWithCustomFields()
    {
        final User reporter = getRandomAssignableUser();
        return jswResources.createSoftwareProject(reporter.getUsername());
    }

    private void enableJswCustomFieldsForProject(final String projectKey)
    {
        // The screen is found by name. Story points, epic status and epic color are each added to
        // its only tab; the epic name field is not added here.
        final int editIssueScreenId = CoreResources.findScreen(projectKey, "Scrum Default Issue Screen");
        CoreResources.addFieldToScreen(storyPointsCustomField.id, editIssueScreenId, CoreResources.getOnlyTabOnScreen(editIssueScreenId));
        CoreResources.addFieldToScreen(epicStatusCustomField.id, editIssueScreenId, CoreResources.getOnlyTabOnScreen(editIssueScreenId));
        CoreResources.addFieldToScreen(epicColorCustomField.id, editIssueScreenId, CoreResources.getOnlyTabOnScreen(editIssueScreenId));
    }

    private void populateEpicCustomFields(final List<IssueCreateResponse> epics)
    {
        // The story points (0 to 4) are not kept. The epic assertions read every value back from
        // the issue JSON, so the random choices need not be known in advance.
        final Random random = new Random();
        epics.forEach(epic -> {
            // Epic Status is sent as a map with a `value` key, which is why the epic assertion
            // reads the `.value` path for it.
            jswResources.setCustomFieldValue(epic.key, "Epic Status", ImmutableMap.of("value", getRandom(EPIC_STATUSES)));
            jswResources.setCustomFieldValue(epic.key, "Epic Colo", getRandom(EPIC_COLORS));
            jswResources.setCustomFieldValue(epic.key, "Story Points", random.nextInt(5));
        });
    }

    @Override
    public int getExpectedHistoricalItemsNumber()
    {
        if (isIssueHistoryExportFeatureEnabled())
        {
            final int numberOfDefaultHistoricalChangesPerIssue = 2;
            final int numberOfDefaultHistoricalChangesPerEpic = 5;
            final int numberOfEpicLinkHistoricalChangesForAllEpics = jswIssues.size();

            // With 10 issues and 2 epics this gives 10 * 2 + 2 * 5 + 10 = 40, with one epic link
            // change counted per issue.
            return jswIssues.size() * numberOfDefaultHistoricalChangesPerIssue +
                   jswEpics.size() * numberOfDefaultHistoricalChangesPerEpic +
                   numberOfEpicLinkHistoricalChangesForAllEpics;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public int getExpectedIssueLinksItemsNumber()
    {
        if (isIssueLinksExportFeatureEnabled())
        {
            // Two link items are expected per issue, for example 20 for 10 issues.
            return jswIssues.size() * 2;
        }
        else
        {
            return 0;
        }
    }

    private Map<String, IssueCreateResponse> addEpicLinkToJswIssues(List<IssueCreateResponse> epics, List<IssueCreateResponse> tasks)
    {
        final HashMap<String, IssueCreateResponse> tasksAndEpic = Maps.newHashMap();
        // Integer division; leftovers go to the last epic because the iterator stops advancing.
        // With 10 tasks and 3 epics, `tasksPerEpic` is 3 and the epics get 3, 3 and 4. With fewer
        // tasks than epics, `tasksPerEpic` is 0, so each task moves to the next epic before being
        // linked, and the first epic gets none.
        final int tasksPerEpic = tasks.size() / epics.size();
        int tasksPerEpicCount = 0;
        final Iterator<IssueCreateResponse> epicsIterator = epics.iterator();
        IssueCreateResponse epic = epicsIterator.next();
        for (final IssueCreateResponse task : tasks)
        {
            if (tasksPerEpicCount >= tasksPerEpic)
            {
                tasksPerEpicCount = 0;
                if (epicsIterator.hasNext())
                {
                    epic = epicsIterator.next();
                }
            }
            // The link is set by epic key, but the mapping stores the whole epic response so that
            // its id can be asserted later.
            jswResources.setCustomFieldValue(task.key, "Epic Link", epic.key);
            tasksPerEpicCount += 1;
            tasksAndEpic.put(task.key, epic);
        }
        return tasksAndEpic;
    }

    private void addSprintToJswIssue(final List<IssueCreateResponse> tasks)
    {
        // All issues go into the single sprint created in `prepareTestData`, referenced by its id.
        tasks.forEach(task -> jswResources.setCustomFieldValue(task.key, "Sprint", sprint.getId()));
    }

    private List<IssueCreateResponse> createJswEpics(final String softwareProjectKey, final int noEpics)
    {
        final User assignee = getRandomAssignableUser();
        final List<IssueCreateResponse> createdEpics = Lists.newArrayList();
        for (int i = 0; i < noEpics; i++)
        {
            // Epics are named `JSW-IT-0` up to `JSW-IT-(n-1)`, and all share one assignee.
            final String epicName = "JSW-IT-" + i;
            createdEpics.add(jswResources.createEpic(softwareProjectKey, assignee.getUsername(), epicName));
        }
        return createdEpics;
    }


    private List<IssueCreateResponse> createRandomJswIssues(final String projectKey, final int noIssues)
    {
        // `getRandom` is called once, so every issue created here has the same randomly chosen
        // type.
        return createRandomIssues(projectKey, getRandom(ISSUE_TYPES), noIssues);
    }

    private void doCustomFieldsAssertionsForJswEpic(final JsonPath epicJson, final List<CsvRecord> exportedCustomFields)
    {
        // The numeric issue id selects this epic's rows from the exported custom fields.
        final String id = epicJson.getString("id");
        final String name = epicJson.getString("fields." + epicNameCustomField.id);
        final String status = epicJson.getString("fields." + epicStatusCustomField.id + ".value");
        final String color = epicJson.getString("fields." + epicColorCustomField.id);
        final String storyPoints = epicJson.getString("fields." + storyPointsCustomField.id);
        final Set<CsvRecord> exportedEpic = getFieldsOfIssue(id, exportedCustomFields);
        // The color field's display name comes from its field response; the other three names are
        // compared as literals.
        doIssueFieldCsvAssertions(ImmutableSet.of(
                new SimpleCustomField(id, "epic_name", "Epic Name", name),
                new SimpleCustomField(id, "epic_color", epicColorCustomField.getName(), color),
                new SimpleCustomField(id, "story_points", "Story Points", storyPoints),
                new SimpleCustomField(id, "epic_status", "Epic Status", status)), exportedEpic);
    }

    private void doCustomFieldsAssertionsForJswIssue(final JsonPath issueJson, final List<CsvRecord> exportedCustomFields,
                                                     final IssueCreateResponse epicWithIssues)
    {
        final String id = issueJson.getString("id");
        final Set<CsvRecord> exportedIssueFields = getFieldsOfIssue(id, exportedCustomFields);
        // The sprint row has no literal expected value. It is checked by the asserter below, while
        // the epic link row must hold the linked epic's id.
        final Set<SimpleCustomField> expectedCustomFields = ImmutableSet.of(
                new SimpleCustomField(id, "sprint", "Sprint", null, getSprintAsserter(sprint)),
                new SimpleCustomField(id, "epic_link_id", "Epic Link", epicWithIssues.id));

        doIssueFieldCsvAssertions(expectedCustomFields, exportedIssueFields);
    }

    private BiConsumer<String, String> getSprintAsserter(Sprint sprint)
    {
        // Parses the exported cell as JSON and compares the first element's name, id, start date
        // and end date. The dates are formatted with `getCsvDateFormat` so they match the CSV text
        // form.
        return (actual, expected) -> {
            final JsonPath csvValue = JsonPath.from(actual);
            final String startDate = getCsvDateFormat(sprint.getStartDate().toInstant());
            final String endDate = getCsvDateFormat(sprint.getEndDate().toInstant());
            Assert.assertEquals(sprint.getName(), csvValue.getString("name[0]"));
            Assert.assertEquals(sprint.getId().longValue(), csvValue.getLong("id[0]"));
            Assert.assertEquals(startDate, csvValue.getString("startDate[0]"));
            Assert.assertEquals(endDate, csvValue.getString("endDate[0]"));
        };
    }

}
