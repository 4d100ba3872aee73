package it.com.tormevex.business.insights.confluence.rest;

import com.atlassian.business.insights.core.rest.model.SchemaResponse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.atlassian.business.insights.api.schema.SchemaStatus.ACTIVE;
import static com.atlassian.business.insights.api.schema.SchemaStatus.DEPRECATED;

/**
 * Integration test to check the expected schema versions are available from ConfigResource for confluence.
 */
public class ConfigResourceIT extends ConfluenceConfigResourceBase {
    /**
     * Assert that the supported schema versions match the expected datasets.
     * This is done by converting the expected datasets to SchemaResponses and testing for equivalence.
     */
    @Test
    void returnsExpectedSchemaVersions_whenRequestingSchemasWithAuth() {
        List<SchemaResponse> schemaResponses = getExpectedSchemaResponses();

        // The response list is compared against the server's schema versions.
        assertSupportedSchemaVersions(schemaResponses);
    }

    /**
     * Each expected dataset becomes one response with the same version. It is marked DEPRECATED
     * when the dataset is deprecated and ACTIVE otherwise. For example, version 1 that is not
     * deprecated gives (1, ACTIVE).
     */
    private List<SchemaResponse> getExpectedSchemaResponses() {
        return getExpectedDatasets().stream()
                .map(d -> new SchemaResponse(d.getVersion(), d.isDeprecated() ? DEPRECATED : ACTIVE))
                .collect(Collectors.toList());
    }
}
