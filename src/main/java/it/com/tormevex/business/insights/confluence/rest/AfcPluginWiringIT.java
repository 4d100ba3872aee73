/*
 * Checks that turning the analytics plugin off and on does not break the Confluence export. With
 * the plugin disabled, a page is created and exported, and no analytics CSV may exist. With it
 * enabled again, a second page is created and exported, and the analytics CSV must hold exactly
 * one event from after re-enabling.
 */
package it.com.tormevex.business.insights.confluence.rest;

import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

import static com.atlassian.business.insights.utils.Product.CONFLUENCE;
import static com.atlassian.confluence.api.model.content.ContentType.PAGE;
import static java.util.concurrent.TimeUnit.MINUTES;

/**
 * Every test here fails after five minutes, and the class is skipped on Windows.
 */
@Timeout(value = 5, unit = MINUTES)
@DisabledOnOs(OS.WINDOWS)
public class AfcPluginWiringIT extends ConfluenceIntegrationTestBase {

    private static final String AFC_PLUGIN_KEY = "com.addonengine.analytics-key";

    @Test
    void disablingOrEnablingAfc_shouldNotImpactExportFunctionality() {
        try {
            // create test user and test space
            UserWithDetails user = createTestUser();
            Space defaultSpace = spaceClient().createGlobalSpace(user, false);
            // disable afc
            disablePlugin(AFC_PLUGIN_KEY);
            // create content
            Instant initialFromDate = Instant.now();
            // This page is created while the plugin is disabled.
            pageClient().createPageOfType(PAGE, defaultSpace, user);
            // trigger and wait for export
            triggerAndWaitForExport(initialFromDate);
            // assert no analytics.csv file exists
            verifyAfcNotExported();
            // enable afc
            enablePlugin(AFC_PLUGIN_KEY);
            // create another content
            Instant timestampAfterEnablingAfc = Instant.now();
            // Only this page is created at or after timestampAfterEnablingAfc.
            pageClient().createPageOfType(PAGE, defaultSpace, user);
            // trigger and wait for export
            triggerAndWaitForExport(initialFromDate);
            // assert new content is exported in analytics.csv
            List<CsvRecord> exportedAfcEvents = CsvFileHelper.dumpCsvFile(
                CONFLUENCE, "analytics", timestampAfterEnablingAfc);
            // Only the second page's event should survive the date filter in
            // verifyExportedAfcEvents; the first page's creation precedes
            // timestampAfterEnablingAfc.
            int expectedAfcEvents = 1;
            verifyExportedAfcEvents(expectedAfcEvents, timestampAfterEnablingAfc, exportedAfcEvents);
        } finally {
            // Re-enabling in finally restores the plugin even when an assertion or export fails.
            enablePlugin(AFC_PLUGIN_KEY);
        }
    }
}
