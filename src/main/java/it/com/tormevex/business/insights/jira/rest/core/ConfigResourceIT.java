/*
 * Checks that the schema endpoint lists each expected dataset version with ACTIVE or DEPRECATED
 * status. The expected list is built from the base class's datasets.
 */
package it.com.tormevex.business.insights.jira.rest.core;

import com.atlassian.business.insights.api.schema.SchemaStatus;
import com.atlassian.business.insights.core.rest.model.SchemaResponse;

import it.com.tormevex.business.insights.jira.rest.JiraConfigResourceBase;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class ConfigResourceIT extends JiraConfigResourceBase {
    @Test
    void returnsExpectedSchemaVersions_whenRequestingSchemasWithAuth() {
        final List<SchemaResponse> schemaResponses = getExpectedSchemaResponses();

        assertSupportedSchemaVersions(schemaResponses);
    }

    private List<SchemaResponse> getExpectedSchemaResponses() {
        // Each dataset maps to a SchemaResponse: deprecated datasets give DEPRECATED, all others
        // give ACTIVE.
        return getExpectedDatasets()
                .stream()
                .map(d -> new SchemaResponse(d.getVersion(), d.isDeprecated() ? SchemaStatus.DEPRECATED : SchemaStatus.ACTIVE))
                .collect(Collectors.toList());
    }
}
