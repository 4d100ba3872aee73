package com.atlassian.business.insights.api.schema;

import java.util.List;

/**
 * A schema of exported data: the files one data channel writes.
 */
public interface Schema {

    /**
     * The schemas of the files written for this schema; an element may be null when a file is not exported.
     */
    List<FileSchema> getFileSchemas();
}
