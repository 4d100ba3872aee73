/*
 * Supplies the datasets that Jira config resource tests expect, one per supported schema entry.
 */
package it.com.tormevex.business.insights.jira.rest;

import com.atlassian.business.insights.api.dataset.Dataset;
import com.atlassian.business.insights.core.tests.beans.TestDataset;

import it.com.tormevex.business.insights.ConfigResourceBase;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class JiraConfigResourceBase extends ConfigResourceBase {

    protected static List<Dataset> getExpectedDatasets() {
        // Each dataset gets a name built from the entry, an empty list, and the entry's key and
        // value as its remaining arguments.
        return supportedSchemaInfo()
                .map(schemaVersion ->
                        new TestDataset("Expected Dataset " + schemaVersion, Collections.emptyList(), schemaVersion.getKey(),
                                schemaVersion.getValue()))
                .collect(Collectors.toList());
    }
}
