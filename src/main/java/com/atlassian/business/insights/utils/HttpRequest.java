package com.atlassian.business.insights.utils;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.specification.RequestSpecification;

/**
 * Starts JSON requests to a product's REST API.
 */
public final class HttpRequest {

    private HttpRequest() {
    }

    /**
     * A JSON request sending pre-emptive Basic authentication.
     */
    public static RequestSpecification basicAuthedRequest(String username, String password) {
        return unAuthedRequest().auth().preemptive().basic(username, password);
    }

    /**
     * A JSON request with no authentication.
     */
    public static RequestSpecification unAuthedRequest() {
        return RestAssured.given().contentType(ContentType.JSON).accept(ContentType.JSON);
    }
}
