/*
 * Supplies the single expected dataset for Confluence schema-version tests; each call builds a new
 * mutable list.
 */
package it.com.tormevex.business.insights.confluence.rest;

import com.atlassian.business.insights.api.dataset.Dataset;
import com.atlassian.business.insights.core.tests.beans.TestDataset;
import com.google.common.collect.Lists;

import it.com.tormevex.business.insights.ConfigResourceBase;

import java.util.ArrayList;
import java.util.Collections;

public class ConfluenceConfigResourceBase extends ConfigResourceBase {

    protected static ArrayList<Dataset> getExpectedDatasets() {
        return Lists.newArrayList(
                new TestDataset("Expected Dataset 1", Collections.emptyList(), 1, false));
    }
}
