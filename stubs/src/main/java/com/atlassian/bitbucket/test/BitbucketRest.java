package com.atlassian.bitbucket.test;

import io.restassured.RestAssured;
import io.restassured.http.ContentType;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in: JSON calls to the Bitbucket REST API of the Bitbucket under test.
 */
final class BitbucketRest {

    static final String API = "/rest/api/1.0";
    private static final long POLL_MS = 200;

    private BitbucketRest() {
    }

    static RequestSpecification as(String user, String password) {
        return RestAssured.given().auth().preemptive().basic(user, password)
                .contentType(ContentType.JSON).accept(ContentType.JSON);
    }

    static RequestSpecification asAdmin() {
        return as(DefaultFuncTestData.getAdminUser(), DefaultFuncTestData.getAdminPassword());
    }

    static String url(String path) {
        return DefaultFuncTestData.getBaseURL() + API + path;
    }

    static Response succeeded(Response response) {
        if (response.statusCode() >= 300) {
            throw new AssertionError("Bitbucket answered " + response.statusCode() + ": " + response.asString());
        }
        return response;
    }

    /**
     * Repeats the call until its answer passes the check or the time is up; answers the last answer.
     */
    static Response poll(Supplier<Response> call, Predicate<Response> done, long maxWaitMillis) {
        long deadline = System.currentTimeMillis() + maxWaitMillis;
        Response response = call.get();
        while (!done.test(response) && System.currentTimeMillis() < deadline) {
            try {
                TimeUnit.MILLISECONDS.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            response = call.get();
        }
        return response;
    }
}
