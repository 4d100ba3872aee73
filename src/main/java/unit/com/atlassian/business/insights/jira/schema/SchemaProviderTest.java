/*
 * Pins down how the Jira export schema differs between versions 1 and 2, as
 * SchemaProvider.getFileSchemaForProduct answers it, an Optional per product, schema version and
 * file name.
 */
package unit.com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;
import com.atlassian.business.insights.utils.Product;

import helpers.SchemaProvider;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class SchemaProviderTest {

    @Test
    void issuesFileNamesUsersOnlyInSchemaVersion1() {
        FileSchema issuesV1 = SchemaProvider.getFileSchemaForProduct(Product.JIRA, 1, "issues").orElseThrow();
        FileSchema issuesV2 = SchemaProvider.getFileSchemaForProduct(Product.JIRA, 2, "issues").orElseThrow();

        assertThat(issuesV1.getFields().values()).hasSize(40).contains("creator_name", "reporter_name", "assignee_name");
        // The 40 columns of version 1 less the three name columns give the 37 of version 2;
        // startsWith and endsWith also fix the first and last columns, so this depends on the
        // iteration order of the fields map.
        assertThat(issuesV2.getFields().values()).hasSize(37).doesNotContain("creator_name", "reporter_name", "assignee_name")
                .startsWith("id", "instance_url", "key").endsWith("archived_by_user_id", "archived_date");
    }

    @Test
    void usersFileIsExportedFromSchemaVersion2On() {
        Optional<FileSchema> usersV1 = SchemaProvider.getFileSchemaForProduct(Product.JIRA, 1, "users");
        Optional<FileSchema> usersV2 = SchemaProvider.getFileSchemaForProduct(Product.JIRA, 2, "users");

        // A file that a version does not export gives an empty Optional, not a schema without
        // fields.
        assertThat(usersV1).isEmpty();
        assertThat(usersV2).hasValueSatisfying(schema -> assertThat(schema.getFields().values())
                .containsExactly("user_id", "instance_url", "user_name", "user_fullname", "user_email"));
    }
}
