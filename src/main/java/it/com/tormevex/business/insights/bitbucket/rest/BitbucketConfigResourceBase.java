package it.com.tormevex.business.insights.bitbucket.rest;

import com.atlassian.business.insights.api.dataset.Dataset;
import com.atlassian.business.insights.core.tests.beans.TestDataset;
import com.google.common.collect.Lists;

import it.com.tormevex.business.insights.ConfigResourceBase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Base class for dataset response tests. This base should be used to undertake base tests and should not include
 * repository/project specific tests.
 */
@SuppressWarnings("checkstyle:HideUtilityClassconstructor") // This base should be used as a collection of tests of /configs
// endpoints
public class BitbucketConfigResourceBase extends ConfigResourceBase {

    /**
     * Static so subclass tests can call it. Each call builds a new mutable list, so one test can
     * add datasets without changing what other tests expect.
     */
    protected static ArrayList<Dataset> getExpectedDatasets() {
        return Lists.newArrayList(
                new TestDataset("Expected Dataset 1", Collections.emptyList(), 1, false)
        );
    }
}
