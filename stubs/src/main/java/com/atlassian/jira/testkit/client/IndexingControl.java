package com.atlassian.jira.testkit.client;

import io.restassured.path.json.JsonPath;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Jira test-kit control of the issue index, through Jira's REST API.
 */
public class IndexingControl extends RestApiClient {

    private static final long POLL_MS = 500;
    private static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2);

    public IndexingControl(EnvironmentData environment) {
        super(environment);
    }

    /**
     * A started re-index.
     */
    public final class IndexingProgress {

        private IndexingProgress() {
        }

        /**
         * Waits until the re-index has finished.
         */
        public IndexingProgress waitForCompletion() {
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (succeeded(request().get(url("/rest/api/2/reindex"))).jsonPath().getString("finishTime") == null) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("The re-index did not finish in time");
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            return this;
        }
    }

    /**
     * Whether the index holds as many issues as the database.
     */
    public boolean isIndexConsistent() {
        JsonPath summary = succeeded(request().get(url("/rest/api/2/index/summary"))).jsonPath();
        return summary.getLong("issueIndex.countInDatabase") == summary.getLong("issueIndex.countInIndex");
    }

    public IndexingProgress startInBackground() {
        succeeded(request().queryParam("type", "BACKGROUND_PREFERRED").post(url("/rest/api/2/reindex")));
        return new IndexingProgress();
    }
}
