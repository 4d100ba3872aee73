package com.atlassian.business.insights.api.dataset;

import com.atlassian.business.insights.api.schema.Schema;

/**
 * One channel of a dataset, exporting the data of one schema.
 */
public interface DataChannel {

    Schema getSchema();
}
