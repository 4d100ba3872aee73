package it.com.tormevex.business.insights.jira.rest.user;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;

import helpers.SchemaProvider;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * A set of tests verifying user exports behave according to the users schema options.
 */
@ExtendWith(MockitoExtension.class)
public class UserExportIT extends JiraIntegrationTestBase
{
    /**
     * Tests a given schema version to see if it includes Jira user exports. We determine this by checking
     * if a schema for jira user data exists.
     * @param schemaVersion export and schema version to be verified
     */
    @ParameterizedTest(name = "schemaVersion {0}")
    @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
    void triggeringAnExport_shouldCreateUsersDatasetDependingOnVersion(int schemaVersion)
    {
        // given
        final Instant timestamp = Instant.now();

        // when
        prepareAssignableUsers(3);
        // A users file is expected only for schema versions that define a "users" schema.
        boolean shouldFileBePresent = SchemaProvider.getFileSchemaForProduct(Product.JIRA, schemaVersion, "users").isPresent();
        triggerAndWaitForSuccessfulExport(schemaVersion);

        // then
        Optional<Path> exportedFilePath = CsvFileHelper.tryGetLatestModifiedCsvAfterTimestamp(Product.JIRA, "users", timestamp);
        // The assertion works both ways: a file must be present when the schema defines one and
        // absent when it does not. Files older than the timestamp taken above are ignored.
        Assertions.assertThat(exportedFilePath.isPresent()).isEqualTo(shouldFileBePresent);
    }
}
