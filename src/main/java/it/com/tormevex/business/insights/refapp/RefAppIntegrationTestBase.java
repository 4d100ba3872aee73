/*
 * Shared helpers for RefApp integration tests. One helper sets an artificial export delay through
 * a test-only REST endpoint as the admin user. The other returns the datasets the RefApp is
 * expected to offer, which the schema and export tests use to build their expected values.
 */
package it.com.tormevex.business.insights.refapp;

import static io.restassured.RestAssured.given;
import static javax.ws.rs.core.Response.Status.OK;

import com.atlassian.business.insights.api.dataset.Dataset;
import com.atlassian.business.insights.core.tests.beans.TestDataset;
import com.atlassian.business.insights.utils.Product;
import com.google.common.collect.Lists;

import io.restassured.http.ContentType;

import it.com.tormevex.business.insights.IntegrationTestBase;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Common base for all integration tests based on the RefApp.
 */
public class RefAppIntegrationTestBase extends IntegrationTestBase {

    protected void configureDelayInExport(int delayInSeconds) {
        // The PUT must return 200, so a failed configuration fails the calling setUp or test at
        // once.
        given()
                .accept(ContentType.JSON)
                .auth().preemptive()
                .basic(Product.REFAPP.getAdminUser(), Product.REFAPP.getAdminPassword())
                .contentType(ContentType.JSON)
                .queryParam("delay", delayInSeconds)
                .when()
                .put(Product.REFAPP.getBaseUrl() + "/rest/datapipeline-test/1.0/config/delay")
                .then()
                .assertThat()
                .statusCode(OK.getStatusCode());
    }

    /**
     * Returns a new list on each call, so callers can stream it repeatedly. Versions 2 and 1 set
     * the range that ExportToCsvIT steps outside for its invalid cases.
     */
    protected static ArrayList<Dataset> getExpectedDatasets() {
        return Lists.newArrayList(
                new TestDataset("Expected Dataset 2", Collections.emptyList(), 2, false),
                new TestDataset("Expected Dataset 1", Collections.emptyList(), 1, true)
        );
    }
}
