/*
 * Checks the schema versions the RefApp reports against ones derived from the expected datasets.
 * Each dataset becomes a SchemaResponse whose status is DEPRECATED or ACTIVE, and the resulting
 * list goes to assertSupportedSchemaVersions.
 */
package it.com.tormevex.business.insights.refapp;

import com.atlassian.business.insights.api.schema.SchemaStatus;
import com.atlassian.business.insights.core.rest.model.SchemaResponse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * RefApp integration tests for Schema endpoints.
 */
public class SchemaIT extends RefAppIntegrationTestBase {

    @Test
    public void returnsExpectedSchemaVersions_whenRequestingSchemasWithAuth() {
        List<SchemaResponse> schemaResponses = getExpectedSchemaResponses();
        assertSupportedSchemaVersions(schemaResponses);
    }

    /**
     * Deprecated datasets map to DEPRECATED and all others to ACTIVE; the list keeps the order of
     * getExpectedDatasets.
     */
    private List<SchemaResponse> getExpectedSchemaResponses() {
        return getExpectedDatasets().stream()
                .map(d ->
                        new SchemaResponse(
                                d.getVersion(),
                                d.isDeprecated() ? SchemaStatus.DEPRECATED : SchemaStatus.ACTIVE))
                .collect(Collectors.toList());
    }
}
