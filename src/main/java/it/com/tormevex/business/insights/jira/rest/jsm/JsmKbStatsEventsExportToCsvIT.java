/*
 * Tests the export of knowledge-base stats events to the "knowledge_base" CSV file. Each test
 * turns on the export feature, creates service desk projects and records events through
 * jsmResources.createKbStatsEvent. While recording them, generateKbStatsEvents builds the matching
 * expected rows, keyed by export column names. Each test then runs the export with schema version
 * 2 and compares the exported rows as unordered maps. The second test opts one project out and
 * expects only the other project's events. The cleanup calls run only after the assertion block
 * has returned.
 */
package it.com.tormevex.business.insights.jira.rest.jsm;

import com.atlassian.business.insights.core.util.DateTimeConverter;
import com.atlassian.business.insights.jira.attribute.KbStatsEventAttributes;
import com.atlassian.business.insights.jira.attribute.SharedAttributes;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

public class JsmKbStatsEventsExportToCsvIT extends JiraIntegrationTestBase
{
    /**
     * For each generated event, one of these keys is picked at random.
     */
    static List<String> KB_EVENT_KEYS =
        ImmutableList.of("stats.event.kb.page.viewed",
            "stats.event.kb.article.shared",
            "stats.event.kb.not.helpful.clicked",
            "stats.event.kb.helpful.clicked");

    @Test
    void triggeringAnExportWithKbStatsEvents_shouldProduceCorrectKbStatsEventCsv()
    {

        // The feature is enabled before any event is created and must stay on through the export.
        enableJsmKbStatsEventsExportFeature();

        // Arrange - create KbStatsEvents
        ProjectResponse project = jsmResources.createItServiceDeskProject(1);

        List<Map<String, String>> expected = generateKbStatsEvents(5 , project);

        // The trailing 2 is the schema version passed to triggerExportAndAssertWithRetries, so
        // this test covers only that version.
        triggerExportAndAssertWithRetries(() -> {
            // Each record is copied into a HashMap so that it compares by entries with the
            // HashMaps built by generateKbStatsEvents.
            List<Map<String, String>> exportedKbStatsEvents = CsvFileHelper.dumpCsvFile(Product.JIRA, "knowledge_base").stream()
                    .map(record -> new HashMap<>(record.toMap())).collect(Collectors.toList());
            // Exact match in any order: a missing row, or any extra row in the file, fails the
            // test.
            Assertions.assertThat(exportedKbStatsEvents).containsExactlyInAnyOrderElementsOf(expected);
        } , 2);

        disableJsmKbStatsEventsExportFeature();
    }

    @Test
    void triggeringAnExportOptedOutProject_shouldOnlyExportKbStatsEventsForNonOptedOutProject()
    {
        enableJsmKbStatsEventsExportFeature();

        // Arrange - create KbStatsEvents
        // project one in non opted out project
        ProjectResponse activeProject = jsmResources.createItServiceDeskProject(1, "project1User", true);

        // project two in opted out project
        ProjectResponse optedOutProject = jsmResources.createItServiceDeskProject(1, "project2User", false);

        // Only the active project's expected rows are kept, and they form the whole expected file.
        List<Map<String, String>> activeKbStatsEvents = generateKbStatsEvents(3 , activeProject);

        // The result is discarded because these events must not appear in the export.
        generateKbStatsEvents(2 , optedOutProject);

        // Opt out project two
        addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(optedOutProject.getProjectKey()));

        triggerExportAndAssertWithRetries(() -> {
            List<Map<String, String>> exportedKbStatsEvents = CsvFileHelper.dumpCsvFile(Product.JIRA, "knowledge_base").stream()
                    .map(record -> new HashMap<>(record.toMap())).collect(Collectors.toList());
            // Kb stats for project two are not exported
            Assertions.assertThat(exportedKbStatsEvents).containsExactlyInAnyOrderElementsOf(activeKbStatsEvents);
        } , 2);

        disableJsmKbStatsEventsExportFeature();

        // The opt-out entry is removed after the feature is turned off, so later tests start
        // without it.
        deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(optedOutProject.getProjectKey()));
    }

    /**
     * Creates the given number of events for the project and returns one expected CSV row per
     * event, in creation order.
     */
    private List<Map<String, String>> generateKbStatsEvents(int numberOfEvents, ProjectResponse project)
    {
        String spaceKey = "ds";
        String appLink = "d8267cf0-482d-3add-9b48-708cc55c247b";
        // Space key, app link and issue key are the same for every event; only the time, event key
        // and page id change.
        String issueKey = "QUICK-2433";
        return IntStream.range(0, numberOfEvents).mapToObj(i -> {
                // One captured instant feeds both the recorded event and the expected EVENT_TIME,
                // so the two match once both are converted.
                Instant eventTime = Instant.now();
                Random random = new Random();
                String eventKey = KB_EVENT_KEYS.get(random.nextInt(KB_EVENT_KEYS.size()));
                // Page id ranges from 0 to 9999, and the title is built from it; for example, 42
                // gives "Page 42".
                int pageId = random.nextInt(10000);
                String pageTitle = "Page " + pageId;

                HashMap<String, String> eventParam = new HashMap<String, String>();
                // The event is tied to the project through a single service desk id, given as a
                // string.
                eventParam.put("service_desk_ids", String.valueOf(project.getServiceDeskId()));
                eventParam.put("spaceKey", spaceKey);
                eventParam.put("appLinkId", appLink);
                eventParam.put("pageId", String.valueOf(pageId));
                eventParam.put("pageTitle", pageTitle);
                eventParam.put("issueKey", issueKey);

                jsmResources.createKbStatsEvent(eventTime, eventKey, eventParam);

                // Expected row keyed by the export column names, with one entry for each exported
                // attribute.
                HashMap<String, String> map = new HashMap();
                map.put(SharedAttributes.INSTANCE_URL.getExportName(), BASE_URL);
                map.put(KbStatsEventAttributes.PROJECT_KEY.getExportName(), project.getProjectKey());
                map.put(KbStatsEventAttributes.SERVICE_DESK_ID.getExportName(), String.valueOf(project.getServiceDeskId()));
                // Converted with the same DateTimeConverter used for exported times, so string
                // equality holds.
                map.put(KbStatsEventAttributes.EVENT_TIME.getExportName(), DateTimeConverter.convertTimestampToDateTime(eventTime));
                map.put(KbStatsEventAttributes.EVENT_KEY.getExportName(), eventKey);
                map.put(KbStatsEventAttributes.PAGE_ID.getExportName(), String.valueOf(pageId));
                map.put(KbStatsEventAttributes.SPACE_KEY.getExportName(), spaceKey);
                map.put(KbStatsEventAttributes.PAGE_TITLE.getExportName(), pageTitle);
                map.put(KbStatsEventAttributes.APP_LINK_ID.getExportName(), appLink);
                map.put(KbStatsEventAttributes.ISSUE_KEY.getExportName(), issueKey);

                return map;
        }).collect(Collectors.toList());
    }
}
