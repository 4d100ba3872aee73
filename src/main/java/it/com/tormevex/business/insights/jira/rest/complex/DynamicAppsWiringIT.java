/*
 * Checks that an export still succeeds while app plugins are switched off and on one at a time.
 * Each step is verified for every tested schema version. The finally block turns the plugins back
 * on so later tests start with them enabled.
 */
package it.com.tormevex.business.insights.jira.rest.complex;

import it.com.tormevex.business.insights.jira.rest.AppsWiringIntegrationTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

@Timeout(value = 5, unit = TimeUnit.MINUTES)
@DisabledOnOs(OS.WINDOWS)
@Tag("SlowTest")
public class DynamicAppsWiringIT extends AppsWiringIntegrationTestBase {
    /**
     * Plugin keys passed to the base class's disablePlugin and enablePlugin helpers.
     */
    private static final String JSM_APPLICATION_PLUGIN_KEY = "com.atlassian.servicedesk.application-key";
    private static final String JSW_AGILE_PLUGIN_KEY = "com.pyxis.greenhopper.jira-key";
    private static final String JSW_APPLICATION_PLUGIN_KEY = "com.atlassian.jira.jira-software-application-key";

    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void disablingOrEnablingDynamicApps_shouldNotImpactExportFunctionality(int schemaVersion) {
        // Each toggle is followed by a full export check, so a failure points to the exact plugin
        // state that broke the export.
        try {
            disableJiraSoftware();
            verifySuccessfulExport(schemaVersion);
            disableJsm();
            verifySuccessfulExport(schemaVersion);
            enableJiraSoftware();
            verifySuccessfulExport(schemaVersion);
            enableJsm();
            verifySuccessfulExport(schemaVersion);
        } finally {
            // always restore apps state
            enableJiraSoftware();
            enableJsm();
        }
    }

    private void disableJiraSoftware() {
        disablePlugin(JSW_AGILE_PLUGIN_KEY);
    }

    private void disableJsm() {
        disablePlugin(JSM_APPLICATION_PLUGIN_KEY);
    }

    private void enableJsm() {
        enablePlugin(JSM_APPLICATION_PLUGIN_KEY);
    }

    /**
     * Enables the agile plugin first and then the application plugin, while disableJiraSoftware
     * only disables the agile plugin.
     */
    private void enableJiraSoftware() {
        enablePlugin(JSW_AGILE_PLUGIN_KEY);
        enablePlugin(JSW_APPLICATION_PLUGIN_KEY);
    }
}
