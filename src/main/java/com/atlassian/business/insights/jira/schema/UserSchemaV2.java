/*
 * Declares the users file as a single file schema. Its five columns take their names from the
 * attribute export names, in the order id, instance URL, name, full name, email. The list is
 * immutable and built once per instance.
 */
package com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;
import com.atlassian.business.insights.api.schema.Schema;
import com.atlassian.business.insights.jira.attribute.SharedAttributes;
import com.atlassian.business.insights.jira.attribute.UserAttributes;

import java.util.List;

/**
 * Version 2 of the user schema: the users file.
 */
public class UserSchemaV2 implements Schema {

    private final List<FileSchema> fileSchemas = List.of(new ColumnsFileSchema("users", List.of(
            UserAttributes.ID.getExportName(), SharedAttributes.INSTANCE_URL.getExportName(), UserAttributes.NAME.getExportName(),
            UserAttributes.FULL_NAME.getExportName(), UserAttributes.EMAIL.getExportName())));

    @Override
    public List<FileSchema> getFileSchemas() {
        return fileSchemas;
    }
}
