package com.atlassian.business.insights.api.schema;

import java.util.Map;

/**
 * The schema of one exported CSV file.
 */
public interface FileSchema {

    /**
     * The prefix of the exported file name, e.g. {@code issues}.
     */
    String getFileNamePrefix();

    /**
     * The fields of the file, in header order; the values are the CSV column names.
     */
    Map<String, String> getFields();
}
