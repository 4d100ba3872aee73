package com.atlassian.business.insights.jira.schema;

import com.atlassian.business.insights.api.schema.FileSchema;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A file schema given by its file name prefix and its columns in header order.
 */
final class ColumnsFileSchema implements FileSchema {

    private final String fileNamePrefix;
    private final Map<String, String> fields = new LinkedHashMap<>();

    ColumnsFileSchema(String fileNamePrefix, List<String> columns) {
        this.fileNamePrefix = fileNamePrefix;
        columns.forEach(column -> fields.put(column, column));
    }

    @Override
    public String getFileNamePrefix() {
        return fileNamePrefix;
    }

    @Override
    public Map<String, String> getFields() {
        return fields;
    }
}
