package it.com.tormevex.business.insights;

import com.atlassian.business.insights.api.schema.SchemaStatus;
import com.atlassian.business.insights.core.ao.dao.entity.ExportProgressStatus;
import com.atlassian.business.insights.core.rest.model.CancellationStatusResponse;
import com.atlassian.business.insights.core.rest.model.ErrorStatusResponse;
import com.atlassian.business.insights.core.rest.model.Page;
import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.core.rest.model.SchemaResponse;
import com.atlassian.business.insights.core.util.DateConversionUtil;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.HttpRequest;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.async.AsyncTestUtils;
import com.atlassian.business.insights.utils.async.WaitCondition;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import helpers.DateTimeUtil;

import io.restassured.RestAssured;
import io.restassured.common.mapper.TypeRef;
import io.restassured.response.Response;

import it.util.RestResponse;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.RandomStringUtils;
import org.assertj.core.api.Assertions;
import org.hamcrest.CoreMatchers;
import org.hamcrest.Description;
import org.hamcrest.MatcherAssert;
import org.junit.jupiter.api.function.Executable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

/**
 * This is the shared base for the integration tests. The product, schema versions and URLs are
 * fixed once per JVM from system properties, and every helper talks to that product over REST.
 */
@SuppressWarnings({"unused", "MethodWithTooManyParameters"})
public abstract class IntegrationTestBase {

    protected static final String CORE_PLUGIN_KEY = "com.atlassian.business.insights.core-plugin-key";
    // This is the maximum wait for an on-demand export to reach a finished status. It is polled
    // every DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS.
    private static final long EXPORT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20);
    // This budget is longer because a scheduled export first has to wait for its start time.
    private static final long SCHEDULED_EXPORT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(60);

    private static final Set<Product> ALL_PRODUCTS =
            ImmutableSet.of(Product.CONFLUENCE, Product.JIRA, Product.REFAPP, Product.BITBUCKET);

    // Product under test, chosen by the "product" system property; defaults to refapp.
    protected static final Product CURRENT =
            ALL_PRODUCTS.stream()
                    .filter(p -> Optional.ofNullable(System.getProperty("product")).orElse("refapp").equals(p.getProductId()))
                    .findFirst()
                    .orElse(Product.REFAPP);

    private static final long ASSERTION_RETRIES_TIMEOUT = TimeUnit.SECONDS.toMillis(30);
    private static final long ASSERTION_RETRY_INTERVAL = TimeUnit.SECONDS.toMillis(3);

    /**
     * Unicode blank (space separator) characters.
     */
    private static final String BLANK_CHARACTERS = " \u00A0\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007"
            + "\u2008\u2009\u200A\u2028\u205F\u3000";

    /**
     * Range of the emoticons block.
     */
    private static final int EMOJI_MIN_CODEPOINT = 0x1F600;

    private static final int EMOJI_MAX_CODEPOINT = 0x1F64F;

    private static final Logger logger = LoggerFactory.getLogger(IntegrationTestBase.class);

    // These are the day abbreviations sent in the schedule "days" list.
    private static final List<String> EVERY_DAY = ImmutableList.of("mon", "tue", "wed", "thu", "fri", "sat", "sun");

    /**
     * The way we can control the schema versions that ITs run against is by using the schema.version
     * system property.
     * If present and valid, that configuration will be used for each test class.
     * As an example, run the tests with the latest schema version by using:
     * {@code mvn test -Dit.test=** -Dschema.version=latest -DfailIfNoTests=false}
     * or run the tests with a specific schema version by using:
     * {@code mvn test -Dit.test=** -Dschema.version=14 -DfailIfNoTests=false}
     * <p>
     * If absent, tests will run against all schema versions the product-under-test supports.
     */
    private static final Set<Integer> TESTED_SCHEMA_VERSIONS = getSchemaVersionsFromProperty("schema.version");

    static {
        // Static fields initialise in textual order, so CURRENT must stay above
        // TESTED_SCHEMA_VERSIONS, BASE_URL and DEFAULT_SCHEMA_VERSION_PARAM, which all read it,
        // and logger must stay above this block. Moving CURRENT lower would leave it null while
        // those initialisers run.
        logger.info("Testing schema versions: {}", TESTED_SCHEMA_VERSIONS.toArray(new Integer[0]));
    }

    protected static final long DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS = 500L;

    static final String DEFAULT_SCHEMA_VERSION_PARAM = String.valueOf(CURRENT.getDefaultSchemaVersion());

    /**
     * Reads a schema version from the supplied property, defaulting to the full set of supported
     * versions if no property is found.
     * Will throw an exception if an invalid schema version is found.
     */
    private static Set<Integer> getSchemaVersionsFromProperty(String propertyKey) {
        String schemaVersionPropertyString = System.getProperty(propertyKey);
        // Only the keys are used here. The Boolean values are exposed separately through
        // supportedSchemaInfo().
        Set<Integer> supportedVersions = CURRENT.getSupportedSchemaVersions().keySet();
        if (schemaVersionPropertyString == null) {
            // we should run against all supported versions
            return supportedVersions;
        }
        if (schemaVersionPropertyString.equals("latest")) {
            // "latest" narrows the run to the product's default schema version only.
            return ImmutableSet.of(CURRENT.getDefaultSchemaVersion());
        }
        // Any value other than a number or the exact, case-sensitive "latest" makes parseInt
        // throw. Because this runs during static initialisation, the failure surfaces as an
        // ExceptionInInitializerError and no test in the class can run.
        int schemaVersionProperty = Integer.parseInt(schemaVersionPropertyString);
        if (!supportedVersions.contains(schemaVersionProperty)) {
            throw new RuntimeException(
                    String.format("Schema version %d is not supported", schemaVersionProperty));
        }
        return ImmutableSet.of(schemaVersionProperty);
    }

    /**
     * Tested schemas are a subset of the CURRENT product's supported schema versions.
     * This will be configured at startup through ITs configuration
     */
    protected static Stream<Integer> testedSchemaVersions() {
        return TESTED_SCHEMA_VERSIONS.stream();
    }

    /**
     * All supported schemas for given product.
     */
    protected static Stream<Map.Entry<Integer, Boolean>> supportedSchemaInfo() {
        return CURRENT.getSupportedSchemaVersions().entrySet().stream();
    }

    public static final String BASE_URL = CURRENT.getBaseUrl();
    public static final String EXPORT_API_URL = BASE_URL + "/rest/datapipeline/1.0/export";
    public static final String CONFIG_API_URL = BASE_URL + "/rest/datapipeline/1.0/config";
    public static final String CONFIG_EXPORT_PATH_API_URL = CONFIG_API_URL + "/export-path";
    public static final String CONFIG_SCHEDULE_API_URL = CONFIG_API_URL + "/schedule";
    public static final String CONFIG_SCHEMA_API_URL = CONFIG_API_URL + "/schema";
    public static final String CUSTOM_FIELDS_BASE_URL = BASE_URL + "/rest/datapipeline/1.0/customfields";
    public static final String OPT_OUT_API_URL = BASE_URL + "/rest/datapipeline/1.0/config/optout";
    public static final String IT_BACKDOOR_URL = BASE_URL + "/rest/it-backdoor/1.0/";
    public static final String IT_BACKDOOR_EXPORT_URL = IT_BACKDOOR_URL + "export";
    // Both values are computed once, at class load. Every test in the JVM therefore shares the
    // same instant, which is 180 days back rather than six calendar months.
    public static final Instant SIX_MONTHS_AGO_INSTANT = Instant.now().minus(180, ChronoUnit.DAYS);
    public static final String SIX_MONTHS_AGO =
            DateTimeUtil.toRestFormat(SIX_MONTHS_AGO_INSTANT, "UTC");

    /**
     * Statuses after which an export is no longer running.
     */
    public static final Set<ExportProgressStatus> FINISHED_EXPORT_STATUSES =
            EnumSet.of(ExportProgressStatus.COMPLETED, ExportProgressStatus.FAILED, ExportProgressStatus.CANCELLED);

    /**
     * Fires {@code POST /export} without query parameters and waits for the export completion.
     */
    public Response triggerAndWaitForDefaultExport() {
        Response response = triggerExport();
        waitForExportCompletion();
        return response;
    }

    /**
     * Same as {@link #triggerAndWaitForExport()} but also verifies that the export succeeded.
     */
    public void triggerAndWaitForSuccessfulExport() {
        triggerAndWaitForExport();
        assertSuccessfulExport();
    }

    /**
     * Same as {@link #triggerAndWaitForExport(int)} but also verifies that the export succeeded.
     */
    public void triggerAndWaitForSuccessfulExport(int schemaVersion) {
        triggerAndWaitForExport(schemaVersion);
        assertSuccessfulExport();
    }

    /**
     * Same as {@link #triggerAndWaitForExport(String)} but also verifies that the export succeeded.
     */
    public void triggerAndWaitForSuccessfulExport(String fromDate) {
        triggerAndWaitForExport(fromDate);
        assertSuccessfulExport();
    }

    /**
     * Same as {@link #triggerAndWaitForExport(String, int)} but also verifies that the export
     * succeeded.
     */
    public void triggerAndWaitForSuccessfulExport(String fromDate, int schemaVersion) {
        triggerAndWaitForExport(fromDate, schemaVersion);
        assertSuccessfulExport();
    }

    /**
     * Schedules an export shortly in the future, waits for it to succeed and verifies that the
     * next scheduled export date is calculated by the scheduling service.
     */
    public void triggerScheduleAndWaitForSuccessfulExport(String fromDate) {
        final Instant instantNow = Instant.now();
        // The wall-clock schedule time and the expected next-run date are both derived in the
        // JVM's default zone, so the two comparisons use the same zone.
        final LocalTime localTime = LocalTime.from(instantNow.atZone(ZoneId.systemDefault()));
        int scheduledWaitTimeInSec = 15;
        final String scheduledExportTime =
                getLocalTimeAfterDelay(localTime, scheduledWaitTimeInSec);
        addExportScheduleSuccessfully(
                EVERY_DAY, String.valueOf(1), scheduledExportTime, fromDate,
                DEFAULT_SCHEMA_VERSION_PARAM);
        // The wait passes only when completedTime is later than instantNow, so an export that
        // finished before the schedule was saved cannot satisfy it. The 60 s timeout has to cover
        // the 15 s delay plus the export itself.
        waitForScheduledExportCompletion(instantNow);
        assertSuccessfulExport();
        // The schedule runs every day, so once the run at now + 15 s has finished, the next run is
        // the same wall-clock time a day later. Seconds are truncated to match the HH:mm:ss
        // schedule string, which drops the fraction. For example, starting at 10:00:00.700 sends
        // "10:00:15" and expects the next run at 10:00:15 on the following day.
        String expectedNextExportDate = DateConversionUtil.formatToIso(
                instantNow
                        .plusSeconds(scheduledWaitTimeInSec)
                        .plus(1, ChronoUnit.DAYS)
                        .truncatedTo(ChronoUnit.SECONDS),
                ZoneId.systemDefault());
        assertNextExportDate(expectedNextExportDate);
    }

    public void triggerExportsThenAssert(Consumer<Instant> assertion) throws Throwable {
        triggerExportsThenAssert(SIX_MONTHS_AGO, assertion);
    }

    public void triggerExportsThenAssert(Consumer<Instant> assertion, int schemaVersion)
            throws Throwable {
        triggerExportsThenAssert(SIX_MONTHS_AGO, assertion, schemaVersion);
    }

    public void triggerExportsThenAssert(Executable assertion) throws Throwable {
        triggerExportsThenAssert(SIX_MONTHS_AGO, assertion);
    }

    public void triggerExportsThenAssert(Executable assertion, int schemaVersion) throws Throwable {
        triggerExportsThenAssert(SIX_MONTHS_AGO, assertion, schemaVersion);
    }

    /**
     * Performs two exports (on-demand and simulated scheduled export), asserting after each one
     * with the time it was started.
     */
    public void triggerExportsThenAssert(String fromDate, Consumer<Instant> assertion)
            throws Throwable {
        // The time is captured before triggering, so the assertion receives a lower bound for
        // anything the export produced.
        Instant firstExportTime = Instant.now();
        triggerAndWaitForSuccessfulExport(fromDate);
        assertion.accept(firstExportTime);

        Instant secondExportTime = Instant.now();
        simulateSchedulingAndWaitForSuccessfulExport(fromDate);
        assertion.accept(secondExportTime);
    }

    /**
     * Performs two exports (on-demand and simulated scheduled export), asserting after each one
     * with the time it was started.
     */
    public void triggerExportsThenAssert(
            String fromDate, Consumer<Instant> assertion, int schemaVersion) throws Throwable {
        // As above, each start time is taken before its export is triggered.
        Instant firstExportTime = Instant.now();
        triggerAndWaitForSuccessfulExport(fromDate, schemaVersion);
        assertion.accept(firstExportTime);

        Instant secondExportTime = Instant.now();
        simulateSchedulingAndWaitForSuccessfulExport(fromDate, schemaVersion);
        assertion.accept(secondExportTime);
    }

    /**
     * Performs two exports (on-demand and simulated scheduled export), asserting after each one.
     */
    public void triggerExportsThenAssert(String fromDate, Executable assertion) throws Throwable {
        triggerAndWaitForSuccessfulExport(fromDate);
        assertion.execute();

        simulateSchedulingAndWaitForSuccessfulExport(fromDate);
        assertion.execute();
    }

    /**
     * Performs two exports (on-demand and simulated scheduled export), asserting after each one.
     */
    public void triggerExportsThenAssert(String fromDate, Executable assertion, int schemaVersion)
            throws Throwable {
        triggerAndWaitForSuccessfulExport(fromDate, schemaVersion);
        assertion.execute();

        simulateSchedulingAndWaitForSuccessfulExport(fromDate, schemaVersion);
        assertion.execute();
    }

    /**
     * Fires {@code POST /export} endpoint with {@code fromDate} set to {@link IntegrationTestBase#SIX_MONTHS_AGO}
     * and {@code forceExport=false}.
     * The method waits for the export completion. One can get export status from
     * response or using {@code GET /export} status later.
     */
    public Response triggerAndWaitForExport() {
        return triggerAndWaitForExport(SIX_MONTHS_AGO);
    }

    /**
     * Fires {@code POST /export} endpoint with {@code fromDate} set to {@link IntegrationTestBase#SIX_MONTHS_AGO},
     * {@code forceExport=false} and the given schema version.
     * The method waits for the export completion. One can get export status from
     * response or using {@code GET /export} status later.
     */
    public Response triggerAndWaitForExport(int schemaVersion) {
        return triggerAndWaitForExport(SIX_MONTHS_AGO, schemaVersion);
    }

    /**
     * Same as {@link #triggerAndWaitForExport(String)} but formats the {@code fromDate} query param
     * as an ISO offset date-time in the system time zone.
     */
    public Response triggerAndWaitForExport(Instant fromDate) {
        // The offset form of the system zone is sent, for example "+02:00" or "Z", rather than a
        // zone id.
        return triggerAndWaitForExport(DateTimeFormatter.ISO_OFFSET_DATE_TIME
                .withZone(ZoneId.systemDefault())
                .format(fromDate));
    }

    /**
     * Fires {@code POST /export} endpoint with the given {@code fromDate} and {@code
     * forceExport=false} query parameters.
     * The method waits for the export completion. One can get export status from
     * response or using {@code GET /export} status later.
     */
    public Response triggerAndWaitForExport(String fromDate) {
        Response response = triggerExport(
                fromDate, Boolean.FALSE.toString());
        waitForExportCompletion();
        return response;
    }

    /**
     * Fires {@code POST /export} endpoint with the given {@code fromDate}, {@code
     * forceExport=false} and the given schema version.
     * The method waits for the export completion. One can get export status from
     * response or using {@code GET /export} status later.
     */
    public Response triggerAndWaitForExport(String fromDate, int schemaVersion) {
        Response response = triggerExport(
                fromDate, Boolean.FALSE.toString(), String.valueOf(schemaVersion));
        waitForExportCompletion();
        return response;
    }

    /**
     * Fires {@code POST /export} endpoint with the given {@code fromDate} and {@code forceExport}
     * query parameters.
     * The method waits for the export completion. One can get export status from
     * response or using {@code GET /export} status later.
     */
    public Response triggerAndWaitForExport(String fromDate, String forceExport) {
        Response response = triggerExport(fromDate, forceExport);
        waitForExportCompletion();
        return response;
    }

    /**
     * Same as {@link #triggerAsNullUserAndWaitForExport(String)} but also verifies that the export
     * succeeded.
     */
    public void simulateSchedulingAndWaitForSuccessfulExport(String fromDate) {
        triggerAsNullUserAndWaitForExport(fromDate);
        assertSuccessfulExport();
    }

    /**
     * Same as {@link #triggerAsNullUserAndWaitForExport(String, int)} but also verifies that the
     * export succeeded.
     */
    public void simulateSchedulingAndWaitForSuccessfulExport(String fromDate, int schemaVersion) {
        triggerAsNullUserAndWaitForExport(fromDate, schemaVersion);
        assertSuccessfulExport();
    }

    /**
     * Fires the backdoor export endpoint without authentication with the given {@code fromDate}
     * and {@code forceExport=false} query parameters.
     * The method waits for the export completion. One can get export status
     * using {@code GET /export} later.
     */
    public void triggerAsNullUserAndWaitForExport(String fromDate) {
        triggerExportUnauthed(fromDate, Boolean.FALSE.toString());
        waitForExportCompletion();
    }

    /**
     * Fires the backdoor export endpoint without authentication with the given {@code fromDate},
     * {@code forceExport=false} and the given schema version.
     * The method waits for the export completion. One can get export status
     * using {@code GET /export} later.
     */
    public void triggerAsNullUserAndWaitForExport(String fromDate, int schemaVersion) {
        // Passing the schema version through the backdoor lets the simulated scheduled run use the
        // same schema as the on-demand run.
        triggerExportUnauthed(fromDate, Boolean.FALSE.toString(), schemaVersion);
        waitForExportCompletion();
    }

    /**
     * Fires {@code POST /export} endpoint as the admin user of the product under test. No
     * particular query parameters are sent.
     */
    public Response triggerExport() {
        // No fromDate or forceExport is sent, so the server applies its defaults, which
        // assertDefaultExportConfigInResponse checks.
        return authTriggerDefaultExportCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword());
    }

    /**
     * Fires {@code POST /export} endpoint as the admin user of the product under test.
     *
     * @param fromDate    the opening interval of the export time.
     * @param forceExport defines if export is forced.
     */
    public Response triggerExport(String fromDate, String forceExport) {
        return authedTriggerExportCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword(), fromDate,
                forceExport);
    }

    /**
     * Fires {@code POST /export} endpoint as the admin user of the product under test.
     *
     * @param fromDate     the opening interval of the export time.
     * @param forceExport  defines if export is forced.
     * @param schemaVersion to apply to this export
     */
    public Response triggerExport(String fromDate, String forceExport, String schemaVersion) {
        return authedTriggerExportCall(
                CURRENT.getAdminUser(), CURRENT.getAdminPassword(), fromDate, forceExport,
                schemaVersion);
    }

    /**
     * Performs POST {@code /export} request via backdoor unauthenticated API.
     */
    public void triggerExportUnauthed(String fromDate, String forceExport) {
        unauthedTriggerExportCallViaBackdoor(fromDate, forceExport);
    }

    /**
     * Performs POST {@code /export} request via backdoor unauthenticated API.
     */
    public void triggerExportUnauthed(String fromDate, String forceExport, int schemaVersion) {
        unauthedTriggerExportCallViaBackdoor(fromDate, forceExport, schemaVersion);
    }

    /**
     * Performs {@link IntegrationTestBase#triggerAndWaitForExport()} and assertion until the
     * assertion is met or times out.
     */
    public void triggerExportAndAssertWithRetries(Executable assertion) {
        // An attempt can take up to EXPORT_TIMEOUT_MS (20 s) of export waiting, so within the 30 s
        // budget only one or two attempts fit.
        AsyncTestUtils.waitFor(
                exportAndAssertionCompletion(assertion), ASSERTION_RETRIES_TIMEOUT,
                ASSERTION_RETRY_INTERVAL);
    }

    /**
     * Performs {@link IntegrationTestBase#triggerAndWaitForExport(int)} and assertion until the
     * assertion is met or times out.
     */
    public void triggerExportAndAssertWithRetries(Executable assertion, int schemaVersion) {
        AsyncTestUtils.waitFor(
                exportAndAssertionCompletion(assertion, schemaVersion), ASSERTION_RETRIES_TIMEOUT,
                ASSERTION_RETRY_INTERVAL);
    }

    /**
     * Fires {@code POST /export} endpoint with configured user and password from method parameters
     * and default {@link IntegrationTestBase#SIX_MONTHS_AGO} and {@code forceExport=false} query
     * parameters
     *
     * @param username user with which to authenticate with
     * @param password for the given user to authenticate with
     */
    public Response authedTriggerExportCall(String username, String password) {
        return authedTriggerExportCall(username, password, SIX_MONTHS_AGO);
    }

    /**
     * Fires {@code POST /export} endpoint with configured user and password from method parameters
     * and {@code forceExport=false} query parameter.
     *
     * @param username user with which to authenticate with
     * @param password for the given user to authenticate with
     * @param fromDate export <i>fromDate</i> query parameter
     */
    public Response authedTriggerExportCall(String username, String password, String fromDate) {
        return authedTriggerExportCall(
                username, password, fromDate, Boolean.FALSE.toString());
    }

    /**
     * Fires {@code POST /export} endpoint with configured user and password from method parameters,
     * <i>forceExport=true</i> and <i>fromDate</i> query parameters.
     *
     * @param username user with which to authenticate with
     * @param password for the given user to authenticate with
     */
    public Response authedTriggerForcedExportCall(String username, String password) {
        return authedTriggerExportCall(
                username, password, SIX_MONTHS_AGO, Boolean.TRUE.toString());
    }

    /**
     * Fires {@code POST /export} endpoint with configured user and password from method parameters,
     * and <i>forceExport</i> and <i>fromDate</i> query parameters.
     *
     * @param username    user with which to authenticate with
     * @param password    for the given user to authenticate with
     * @param fromDate    export <i>fromDate</i> query parameter
     * @param forceExport export <i>forceExport</i> query parameter
     * @param schemaVersion to configure and use for this request
     */
    public Response authedTriggerExportCall(
            String username, String password, String fromDate, String forceExport, String schemaVersion) {

        // The parameters are appended without URL encoding, so each value reaches the server
        // exactly as given. A null argument becomes the text "null".
        return HttpRequest.basicAuthedRequest(username, password)
                .post(EXPORT_API_URL + "?fromDate=" + fromDate
                                + "&forceExport=" + forceExport + "&schemaVersion=" + schemaVersion);

    }

    /**
     * Fires {@code POST /export} endpoint with configured user and password from method parameters,
     * and <i>forceExport</i> and <i>fromDate</i> query parameters.
     *
     * @param username    user with which to authenticate with
     * @param password    for the given user to authenticate with
     * @param fromDate    export <i>fromDate</i> query parameter
     * @param forceExport export <i>forceExport</i> query parameter
     */
    public Response authedTriggerExportCall(
            String username, String password, String fromDate, String forceExport) {

        // As in the five-argument overload, the values are concatenated unencoded, and no
        // schemaVersion parameter is sent.
        return HttpRequest.basicAuthedRequest(username, password)
                .post(EXPORT_API_URL + "?fromDate=" + fromDate
                        + "&forceExport=" + forceExport);
    }

    /** Fires a GET request to the regular export rest endpoint */
    public Response getLastExport() {
        return HttpRequest.basicAuthedRequest(CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                .get(EXPORT_API_URL);
    }

    /** Adds opt-out entities as the given user */
    public Response authedAddOptOutEntities(
            String username, String password, String entityType, List<String> entityKeys) {

        // A HashMap is used here, so a null entityKeys list is sent rather than rejected locally.
        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("type", entityType);
        requestBody.put("keys", entityKeys);
        return HttpRequest.basicAuthedRequest(username, password).body(requestBody).post(OPT_OUT_API_URL);
    }

    /** Removes opt-out entities as the given user */
    public Response authedDeleteOptOutEntities(
            String username, String password, String entityType, List<String> entityKeys) {

        Map<String, Object> requestBody = new HashMap<>();
        requestBody.put("type", entityType);
        requestBody.put("keys", entityKeys);
        return HttpRequest.basicAuthedRequest(username, password)
                .body(requestBody)
                .delete(OPT_OUT_API_URL);
    }

    public Response addOptOutEntitiesAndVerifySuccess(String entityType, List<String> entityKeys) {
        final Response response = addOptOutEntities(entityType, entityKeys);
        response.then()
                .assertThat()
                .statusCode(Status.OK.getStatusCode())
                .log()
                .ifError();
        return response;
    }

    public Response deleteOptOutEntitiesAndVerifySuccess(String entityType, List<String> entityKeys) {
        final Response response =
                authedDeleteOptOutEntities(
                        CURRENT.getAdminUser(), CURRENT.getAdminPassword(), entityType, entityKeys);
        response.then()
                .assertThat()
                .statusCode(Status.OK.getStatusCode())
                .log()
                .ifError();
        return response;
    }

    public Response addOptOutEntities(String entityType, List<String> entityKeys) {
        return authedAddOptOutEntities(
                CURRENT.getAdminUser(), CURRENT.getAdminPassword(), entityType, entityKeys);
    }

    /** Performs POST to the backdoor export endpoint with <i>forceExport</i> and <i>fromDate</i> */
    public void unauthedTriggerExportCallViaBackdoor(
            String fromDate,
            String forceExport) {

        // The backdoor only accepts the request and answers 202 without returning the process
        // status. Callers wait for completion separately.
        HttpRequest.unAuthedRequest()
                .post(IT_BACKDOOR_EXPORT_URL
                                + "?fromDate="
                                + fromDate
                                + "&forceExport="
                                + forceExport)
                .then()
                .assertThat()
                .statusCode(Status.ACCEPTED.getStatusCode());
    }

    /** Performs POST to the backdoor export endpoint with <i>forceExport</i>, <i>fromDate</i> and <i>schemaVersion</i> */
    public void unauthedTriggerExportCallViaBackdoor(
        String fromDate,
        String forceExport,
        int schemaVersion) {

        HttpRequest.unAuthedRequest()
            .post(IT_BACKDOOR_EXPORT_URL
                + "?fromDate="
                + fromDate
                + "&forceExport="
                + forceExport
                + "&schemaVersion="
                + schemaVersion
            )
            .then()
            .assertThat()
            .statusCode(Status.ACCEPTED.getStatusCode());
    }

    /** Performs POST {@code /export} request */
    public Response authTriggerDefaultExportCall(String username, String password) {

        return HttpRequest.basicAuthedRequest(username, password).post(EXPORT_API_URL);
    }

    public Response getExportStatus() {
        return authedGetExportCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword());
    }

    // The offset and limit are sent as given, and the response must be 200 before the page is
    // parsed.
    public Page<ProcessStatusResponse> getJobHistory(int offset, int limit) {
        return HttpRequest.basicAuthedRequest(CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                .queryParam("offset", offset)
                .queryParam("limit", limit)
                .when()
                .get(CURRENT.getBaseUrl() + "/rest/datapipeline/1.0/history")
                .then()
                .assertThat()
                .statusCode(Status.OK.getStatusCode())
                .extract()
                .as(new TypeRef<Page<ProcessStatusResponse>>() {});
    }

    /**
     * Performs GET {@code /export} request
     *
     * @param username user name to authenticate
     * @param password user's password to authenticate
     */
    public Response authedGetExportCall(String username, String password) {
        return HttpRequest.basicAuthedRequest(username, password).get(EXPORT_API_URL);
    }

    /**
     * Performs DELETE {@code /export} request
     *
     * @param username user name to authenticate
     * @param password user's password to authenticate
     */
    public Response authedCancelExportCall(String username, String password) {
        return HttpRequest.basicAuthedRequest(username, password).delete(EXPORT_API_URL);
    }

    /**
     * Performs DELETE {@code /export?jobId={id}} request
     *
     * @param username user name to authenticate
     * @param password user's password to authenticate
     * @param jobId id of cancelled job
     */
    public Response authedCancelExportCall(String username, String password, String jobId) {
        return HttpRequest.basicAuthedRequest(username, password)
                .queryParam("jobId", jobId)
                .delete(EXPORT_API_URL);
    }

    /**
     * Performs DELETE {@code /export} request and asserts the provided response status.
     *
     * @param username               user name to authenticate
     * @param password               user's password to authenticate
     * @param expectedStatusCode     expected HTTP response status
     * @return the cancellation status from the response body
     */
    public CancellationStatusResponse authedCancelExportCall(
            String username, String password, Status expectedStatusCode) {
        return HttpRequest.basicAuthedRequest(username, password)
                .delete(EXPORT_API_URL)
                .then()
                .assertThat()
                .statusCode(expectedStatusCode.getStatusCode())
                .extract()
                .as(new TypeRef<CancellationStatusResponse>() {});
    }

    /**
     * Performs DELETE {@code /export?jobId={id}} request and asserts the provided response status.
     *
     * @param username               user name to authenticate
     * @param password               user's password to authenticate
     * @param jobId                  id of cancelled job
     * @param expectedStatusCode     expected HTTP response status
     * @return the cancellation status from the response body
     */
    public CancellationStatusResponse authedCancelExportCall(
            String username,
            String password,
            int jobId,
            Status expectedStatusCode
    ) {
        return HttpRequest.basicAuthedRequest(username, password)
                .delete(EXPORT_API_URL + "?jobId={jobId}", ImmutableMap.of("jobId", jobId))
                .then()
                .assertThat()
                .statusCode(expectedStatusCode.getStatusCode())
                .extract()
                .as(new TypeRef<CancellationStatusResponse>() {});
    }

    /**
     * Performs DELETE {@code /config/export-path} request as the admin user of the product under test
     */
    public Response authedDeleteConfigExportPathCall() {
        return authedDeleteConfigExportPathCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword());
    }

    /**
     * Performs PUT {@code /config/export-path} request as the admin user of the product under test
     * with the desired export-path
     * @param path path of the custom export
     */
    public Response authedPutConfigExportPathCall(String path) {
        return authedPutConfigExportPathCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword(), path);
    }

    /**
     * Performs DELETE {@code /config/export-path} request with configured user and password from method parameters
     */
    public Response authedDeleteConfigExportPathCall(String username, String password) {
        return HttpRequest.basicAuthedRequest(username, password).delete(CONFIG_EXPORT_PATH_API_URL);
    }

    /**
     * Performs PUT {@code /config/export-path} request with configured user and password from method parameters along with the desired export-path
     * @param username user name to authenticate
     * @param password user's password to authenticate
     * @param path path of the custom export
     */
    public Response authedPutConfigExportPathCall(String username, String password, String path) {
        // ImmutableMap rejects a null path. To clear the export path, use the DELETE call instead.
        return HttpRequest.basicAuthedRequest(username, password).body(
                ImmutableMap.of("path", path)).put(CONFIG_EXPORT_PATH_API_URL);
    }

    /**
     * Performs GET {@code /config/export-path} request as the admin user of the product under test
     */
    public Response authedGetConfigExportPathCall() {
        return authedGetConfigExportPathCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword());
    }

    /**
     * Performs GET {@code /config/export-path} request with configured user and password from method parameters
     */
    public Response authedGetConfigExportPathCall(String username, String password) {
        return HttpRequest.basicAuthedRequest(username, password).get(CONFIG_EXPORT_PATH_API_URL);
    }

    /**
     * Extracts and compares information from response
     */
    public void assertSupportedSchemaVersions(List<SchemaResponse> expectedSchemas) {
        SchemaResponse[] schemaResponses =
                RestResponse.extractSuccessfulResponse(getSchemaVersions(), SchemaResponse[].class);
        // Order matters. The schemas must come back in the same order as expectedSchemas.
        Assertions.assertThat(schemaResponses).containsExactlyElementsOf(expectedSchemas);
    }

    /**
     * Performs GET {@code /config/schema} with default user and password
     */
    public Response getSchemaVersions() {
        return authedGetSchemaVersions(CURRENT.getAdminUser(), CURRENT.getAdminPassword());
    }

    /**
     * Performs GET {@code /config/schema} request with configured user and password from method parameters
     */
    public Response authedGetSchemaVersions(String username, String password) {
        return HttpRequest.basicAuthedRequest(username, password).get(CONFIG_SCHEMA_API_URL);
    }

    /**
     * Performs GET {@code /config/schema} request with no authentication
     */
    public Response unAuthedGetSchemaVersions() {
        return HttpRequest.unAuthedRequest().get(CONFIG_SCHEMA_API_URL);
    }

    /**
     * Performs GET {@code /customfields} request with default user and password.
     */
    public Response getAllCustomFields() {
        return authedAllCustomFieldsCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword());
    }

    /**
     * Performs GET {@code /customfields} request with no authentication
     */
    public Response unAuthedAllCustomFieldsCall() {
        return HttpRequest.unAuthedRequest().get(CUSTOM_FIELDS_BASE_URL);
    }

    /**
     * Performs GET {@code /customfields} request with configured user and password from method parameters
     */
    public Response authedAllCustomFieldsCall(String username, String password) {
        return HttpRequest.basicAuthedRequest(username, password).get(CUSTOM_FIELDS_BASE_URL);
    }

    /**
     * Asserts permissions response when an unprivileged user sends request
     */
    public void assertInsufficientPermissionsResponse(Response response) {
        ErrorStatusResponse errorStatusResponse = RestResponse.extractErrorStatusResponse(response);
        // The whole error list must equal exactly one entry, so any additional error fails this
        // check.
        assertThat(
                errorStatusResponse.getStatusCode(),
                equalTo(Status.FORBIDDEN.getStatusCode()));
        assertThat(errorStatusResponse.getMessage(), equalTo("Insufficient permissions"));
        assertThat(
                errorStatusResponse.getErrors(), equalTo(ImmutableList.of(RestResponse.INSUFFICIENT_PERMISSIONS_ERROR)));
    }

    /**
     * Asserts a non login response when an unauthenticated user sends request.
     */
    public void assertNoAuthResponse(Response response) {
        // The body field is the hyphenated "status-code", not the camel-case form.
        response.then()
                .assertThat()
                .statusCode(Status.UNAUTHORIZED.getStatusCode())
                .body("status-code", equalTo(Status.UNAUTHORIZED.getStatusCode()))
                .body("message", equalTo("Client must be authenticated to access this resource."));
    }

    /**
     * Asserts license exception response when not using data center license
     */
    public void assertLicenseExceptionResponse(Response response) {
        ErrorStatusResponse errorStatusResponse = RestResponse.extractErrorStatusResponse(response);
        assertThat(
                errorStatusResponse.getStatusCode(),
                equalTo(Status.FORBIDDEN.getStatusCode()));
        assertThat(errorStatusResponse.getMessage(), equalTo("Invalid license"));
        assertThat(
                errorStatusResponse.getErrors(), equalTo(ImmutableList.of(RestResponse.NON_DC_LICENSE_ERROR)));
    }

    /**
     * Asserts invalid export request when <i>fromDate</i> is invalid
     */
    public void assertInvalidExportFromDate(Response response) {
        // hasItem lets other errors sit alongside this one, so the check still passes when several
        // parameters are invalid.
        ErrorStatusResponse errorStatusResponse = RestResponse.extractErrorStatusResponse(response);
        assertThat(
                errorStatusResponse.getStatusCode(),
                equalTo(Status.BAD_REQUEST.getStatusCode()));
        assertThat(errorStatusResponse.getMessage(), equalTo("Invalid query parameters"));
        assertThat(
                errorStatusResponse.getErrors(),
                hasItem(RestResponse.FROM_DATE_INVALID_PARAM_ERROR));
    }

    /**
     * Asserts invalid export request when <i>fromDate</i> is in the future
     */
    public void assertFutureExportFromDate(Response response) {
        ErrorStatusResponse errorStatusResponse = RestResponse.extractErrorStatusResponse(response);
        assertThat(
                errorStatusResponse.getStatusCode(),
                equalTo(Status.BAD_REQUEST.getStatusCode()));
        assertThat(errorStatusResponse.getMessage(), equalTo("Invalid query parameters"));
        assertThat(
                errorStatusResponse.getErrors(), hasItem(RestResponse.FROM_DATE_FUTURE_PARAM_ERROR));
    }

    /**
     * Asserts invalid export request when <i>forceExport</i> is invalid
     */
    public void assertInvalidForceExport(Response response) {
        ErrorStatusResponse errorStatusResponse = RestResponse.extractErrorStatusResponse(response);
        assertThat(
                errorStatusResponse.getStatusCode(),
                equalTo(Status.BAD_REQUEST.getStatusCode()));
        assertThat(errorStatusResponse.getMessage(), equalTo("Invalid query parameters"));
        assertThat(
                errorStatusResponse.getErrors(),
                hasItem(RestResponse.FORCE_EXPORT_INVALID_PARAM_ERROR));
    }

    public void assertInvalidSchemaVersion(Response response) {
        ErrorStatusResponse errorStatusResponse = RestResponse.extractErrorStatusResponse(response);
        assertThat(
                errorStatusResponse.getStatusCode(),
                equalTo(Status.BAD_REQUEST.getStatusCode()));
        assertThat(errorStatusResponse.getMessage(), equalTo("Invalid query parameters"));
        assertThat(
                errorStatusResponse.getErrors(),
                hasItem(RestResponse.SCHEMA_VERSION_INVALID_PARAM_ERROR));
    }

    /**
     * Asserts invalid export request when a required query parameter is missing.
     *
     * @param missingParameter the missing parameter name
     */
    public void assertMissingQueryParameter(Response response, String missingParameter) {
        ErrorStatusResponse errorStatusResponse = RestResponse.extractErrorStatusResponse(response);
        assertThat(
                errorStatusResponse.getStatusCode(),
                equalTo(Status.BAD_REQUEST.getStatusCode()));
        assertThat(errorStatusResponse.getMessage(), equalTo("Invalid query parameters"));
        assertThat(
                errorStatusResponse.getErrors(),
                hasItem(RestResponse.getMissingQueryParameterValueError(missingParameter)));
    }

    public void assertInvalidQueryParams(
            Response response, boolean invalidExportFromDate, boolean invalidForceExport) {
        ErrorStatusResponse errorStatusResponse = RestResponse.extractErrorStatusResponse(response);
        assertThat(
                errorStatusResponse.getStatusCode(),
                equalTo(Status.BAD_REQUEST.getStatusCode()));
        assertThat(errorStatusResponse.getMessage(), equalTo("Invalid query parameters"));
        // Only the status and message are always checked. Each error entry is checked only when
        // its flag is true.
        if (invalidExportFromDate) {
            assertThat(
                    errorStatusResponse.getErrors(),
                    hasItem(RestResponse.FROM_DATE_INVALID_PARAM_ERROR));
        }
        if (invalidForceExport) {
            assertThat(
                    errorStatusResponse.getErrors(),
                    hasItem(RestResponse.FORCE_EXPORT_INVALID_PARAM_ERROR));
        }
    }

    /**
     * Wait for the export to complete
     */
    public void waitForExportCompletion() {
        AsyncTestUtils.waitFor(exportCompletion(), EXPORT_TIMEOUT_MS, DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS);
    }

    /**
     * Wait for the scheduled export to complete
     */
    public void waitForScheduledExportCompletion(Instant startedTime) {
        AsyncTestUtils.waitFor(
                scheduledExportCompletion(startedTime),
                SCHEDULED_EXPORT_TIMEOUT_MS,
                DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS);
    }

    public void assertDefaultExportConfigInResponse(Response response) {
        final ProcessStatusResponse processStatusResponse =
                RestResponse.extractSuccessfulProcessStatusResponse(response);
        final Instant startTime = DateTimeUtil.toInstant(processStatusResponse.getStartTime());
        // With no fromDate sent, the export is expected to start 365 days before its own start
        // time. A one-minute tolerance applies on each side, so for a start time T the accepted
        // window is T − 365 d − 1 min to T − 365 d + 1 min.
        final Instant expectedExportFromDateLower =
                startTime.minus(365, ChronoUnit.DAYS).minus(1, ChronoUnit.MINUTES);
        final Instant expectedExportFromDateUpper =
                expectedExportFromDateLower.plus(2, ChronoUnit.MINUTES);
        final Instant actualExportFromDate =
                DateTimeUtil.toInstant(processStatusResponse.getConfig().getExportFrom());

        assertThat(
                actualExportFromDate,
                CommonAssertions.between(expectedExportFromDateLower, expectedExportFromDateUpper));
        // A default export must not be forced.
        assertThat(processStatusResponse.getConfig().isForcedExport(), CoreMatchers.is(false));
    }

    public void assertDefaultExportSchemaInResponse(Response response) {
        final ProcessStatusResponse processStatusResponse =
                RestResponse.extractSuccessfulProcessStatusResponse(response);
        // The response must report the product's default schema version, in ACTIVE status.
        assertThat(processStatusResponse.getSchema().getVersion(), is(CURRENT.getDefaultSchemaVersion()));
        assertThat(processStatusResponse.getSchema().getStatus(), is(SchemaStatus.ACTIVE));
    }

    /**
     * Assert the status(exportedEntities, writtenRows) count of the latest export process
     *
     * @param expectedExportedEntities the expected exported entities count
     * @param expectedWrittenRows      the expected written rows count
     */
    public void assertExportStatusDetailsIsProper(
            long expectedExportedEntities, long expectedWrittenRows) {

        ProcessStatusResponse response = RestResponse.extractSuccessfulProcessStatusResponse(
                authedGetExportCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword()));

        // Both counts are compared through intValue() widened back to long.
        assertThat(
                (long) response.getStatistics().getExportedEntities().intValue(),
                is(expectedExportedEntities));
        assertThat((long) response.getStatistics().getWrittenRows().intValue(), is(expectedWrittenRows));
    }

    /**
     * Enable a plugin, fails if the plugin doesn't exist
     *
     * @param pluginKey plugin key
     */
    public void enablePlugin(String pluginKey) {
        // The enabled flag is switched by plain text replacement on the fetched plugin JSON. This
        // only matches the exact form "enabled":false with no spaces, and it replaces every
        // occurrence, including any nested one. If nothing matches, the unchanged payload is still
        // sent back.
        String payload =
                RestAssured.given()
                        .auth()
                        .preemptive()
                        .basic(CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                        .when()
                        .get(BASE_URL + "/rest/plugins/1.0/" + pluginKey)
                        .asString()
                        .replace("\"enabled\":false", "\"enabled\":true");

        updatePluginState(payload, pluginKey);
    }

    /**
     * Disable a plugin, fails if the plugin doesn't exist
     *
     * @param pluginKey plugin key
     */
    public void disablePlugin(String pluginKey) {
        // This mirrors enablePlugin. A payload that does not contain "enabled":true is sent back
        // unchanged.
        String payload =
                RestAssured.given()
                        .auth()
                        .preemptive()
                        .basic(CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                        .when()
                        .get(BASE_URL + "/rest/plugins/1.0/" + pluginKey)
                        .asString()
                        .replace("\"enabled\":true", "\"enabled\":false");

        updatePluginState(payload, pluginKey);
    }

    // The plugins REST resource is sent this vendor media type rather than plain JSON. The call
    // fails the test unless the response is 200.
    protected void updatePluginState(String payload, String pluginKey) {
        RestAssured.given().auth()
                .preemptive()
                .basic(CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                .body(payload)
                .contentType("application/vnd.atl.plugins.plugin+json")
                .when()
                .put(BASE_URL + "/rest/plugins/1.0/" + pluginKey)
                .then()
                .statusCode(Status.OK.getStatusCode());
    }

    /**
     * Generates a random string of provided length containing all the characters except control ones
     */
    public String randomWithoutControlChars(final int count) {
        // The start bound is inclusive and the end bound exclusive, so Character.MAX_CODE_POINT
        // itself is never drawn. Supplementary code points use two chars of the count, so the
        // result is exactly count chars long, but it can hold fewer than count code points.
        return RandomStringUtils.random(
        /* count= */ count,
        /* start= */ 0x000F,
        /* end= */ Character.MAX_CODE_POINT,
        /* letters= */ false,
        /* numbers= */ false);
    }

    /** Generates a random string containing only emojis of provided length */
    public String randomEmojis(final int numberOfEmojis) {
        // The count is in UTF-16 chars, not code points. Every code point in this block lies above
        // the Basic Multilingual Plane and is drawn as a surrogate pair, so 3 emojis need a count
        // of 6. Because the count is always even, no lone half-pair is produced. The end bound is
        // exclusive, so EMOJI_MAX_CODEPOINT itself is never drawn.
        return RandomStringUtils.random(
        /* count= */ numberOfEmojis * 2, // each emoji takes two UTF-16 chars
        /* start= */ EMOJI_MIN_CODEPOINT,
        /* end= */ EMOJI_MAX_CODEPOINT,
        /* letters= */ false,
        /* numbers= */ false);
    }

    /** Generates a random string containing only whitespaces of provided length */
    public String randomBlankCharacters(final int numberOfCharacters) {
        // Characters are drawn only from BLANK_CHARACTERS. A count of 0 gives an empty string.
        return RandomStringUtils.random(numberOfCharacters, BLANK_CHARACTERS);
    }

    /**
     * Add export schedule successfully
     */
    public void addExportScheduleSuccessfully(
            List<String> days, String repeatIntervalInWeeks, String time, String fromDate, String schemaVersion) {
        // The first log prints an error response before the status assertion can fail. The status
        // must be 202, not 200.
        addExportSchedule(days, repeatIntervalInWeeks, time, fromDate, schemaVersion)
                .then()
                .log()
                .ifError()
                .assertThat()
                .statusCode(Status.ACCEPTED.getStatusCode())
                .log()
                .ifError();
    }

    /**
     * Delete an existing schedule
     */
    public void deleteExportScheduleSuccessfully() {
        // Deleting the schedule returns 200, unlike saving it, which returns 202.
        HttpRequest.basicAuthedRequest(CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                .delete(CONFIG_SCHEDULE_API_URL)
                .then()
                .assertThat()
                .statusCode(Status.OK.getStatusCode());
    }

    /**
     * Add export schedule
     */
    public Response addExportSchedule(
            List<String> days, String repeatIntervalInWeeks, String time, String fromDate, String schemaVersion) {
        // Guava's ImmutableMap.of rejects null keys and values, so every argument must be
        // non-null. A null throws NullPointerException before any request is sent.
        return HttpRequest.basicAuthedRequest(CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                .body(
                        ImmutableMap.of(
                                "days",
                                days,
                                "repeatIntervalInWeeks",
                                repeatIntervalInWeeks,
                                "time",
                                time,
                                "fromDate",
                                fromDate,
                                "schemaVersion",
                                schemaVersion
                        ))
                .put(CONFIG_SCHEDULE_API_URL);
    }

    /**
     * Add export schedule
     */
    public Response addExportSchedule(
            List<String> days, String repeatIntervalInWeeks, String time, String fromDate) {
        // This is the same body without a schemaVersion key. All four values must still be
        // non-null.
        return HttpRequest.basicAuthedRequest(
                CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                .body(
                        ImmutableMap.of(
                                "days",
                                days,
                                "repeatIntervalInWeeks",
                                repeatIntervalInWeeks,
                                "time",
                                time,
                                "fromDate",
                                fromDate
                        ))
                .put(CONFIG_SCHEDULE_API_URL);
    }

    /**
     * Retrieve saved export schedule
     */
    public Response getExportScheduleConfig() {
        return HttpRequest.basicAuthedRequest(CURRENT.getAdminUser(), CURRENT.getAdminPassword())
                .get(CONFIG_SCHEDULE_API_URL);
    }

    /**
     * Wait for the export to complete
     */
    protected WaitCondition exportCompletion() {
        return new WaitCondition() {
            @Override
            public void describeFailure(final Description description) {
                description.appendText("Waited for data export to complete...");
            }

            @Override
            public boolean test() {
                Response response = authedGetExportCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword());
                // The status is absent until some export has run, so polling continues. A status
                // string that is not an ExportProgressStatus constant makes valueOf throw
                // IllegalArgumentException instead of returning false.
                Optional<String> nullableStatus = Optional.ofNullable(response.getBody().jsonPath().getString("status"));
                return nullableStatus
                        .map(status -> FINISHED_EXPORT_STATUSES.contains(ExportProgressStatus.valueOf(status)))
                        .orElse(false);
            }
        };
    }

    /**
     * Wait for the export to be cancelled. Some basic verification is also performed
     *
     * @param jobId expected job id to verify. Optional
     */
    @SuppressWarnings("MagicNumber")
    protected void waitForExportToBeCancelled(Integer jobId) {
        // The 16 s timeout is fixed here rather than taken from EXPORT_TIMEOUT_MS.
        AsyncTestUtils.waitFor(new WaitCondition() {
            @Override
            public void describeFailure(final Description description) {
                description.appendText("Waited for data export to cancel...");
            }

            @Override
            public boolean test() {
                ProcessStatusResponse processStatusResponse =
                        getExportStatus().body().as(ProcessStatusResponse.class);
                // When a jobId is given, it is asserted on every poll, not only on the final one.
                if (jobId != null) {
                    assertThat(processStatusResponse.getJobId(), equalTo(jobId));
                }
                // Cancellation counts as finished only when some entities were exported before the
                // cancel took effect. A job cancelled with zero exported entities never satisfies
                // this and runs into the 16 s timeout.
                return processStatusResponse.getStatus() == ExportProgressStatus.CANCELLED
                        && processStatusResponse.getStatistics() != null
                        && processStatusResponse.getStatistics().getExportedEntities().intValue() > 0;
            }
        }, /* timeoutInMs= */ 16000, DEFAULT_WAIT_CONDITION_RETRY_INTERVAL_MS);
    }

    /**
     * Wait for the scheduled export to complete
     */
    protected WaitCondition scheduledExportCompletion(Instant startedTime) {
        return new WaitCondition() {
            @Override
            public void describeFailure(final Description description) {
                description.appendText("Waited for scheduled data export to complete...");
            }

            @Override
            public boolean test() {
                Response response = authedGetExportCall(CURRENT.getAdminUser(), CURRENT.getAdminPassword());
                // completedTime is null while no export has finished, so polling continues. A
                // non-null value must be an ISO offset date-time, or parse throws.
                String completedTime = response.getBody().jsonPath().getString("completedTime");
                if (completedTime == null) {
                    return false;
                }
                Instant completedTimeInstant =
                        DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(completedTime, Instant::from);
                // The comparison is strict, so an export completing at exactly startedTime does
                // not count.
                return completedTimeInstant.isAfter(startedTime);
            }
        };
    }

    /**
     * Triggers the export and waiting for its completion, and then runs the provided {@code
     * assertion}
     */
    protected WaitCondition exportAndAssertionCompletion(Executable assertion) {
        return AsyncTestUtils.exceptionCatchingWaitCondition(
                () -> {
                    // Each attempt triggers a fresh export before rerunning the assertion, so a
                    // retry also waits for a new export to complete.
                    triggerAndWaitForExport();
                    assertion.execute();
                });
    }

    /**
     * Triggers export with the supplied schema version and waits for the export to complete, and then
     * runs the provided {@code assertion}
     */
    protected WaitCondition exportAndAssertionCompletion(Executable assertion, int schemaVersion) {
        return AsyncTestUtils.exceptionCatchingWaitCondition(
                () -> {
                    triggerAndWaitForExport(schemaVersion);
                    assertion.execute();
                });
    }

    // This exposes the product chosen once per JVM from the "product" system property.
    protected Product getProductUnderTest() {
        return CURRENT;
    }

    /**
     * Asserts that the export's fromDate in the {@code /export} response was truncated to minutes.
     */
    protected void verifyFromDateNormalized(Instant timestamp, Response response) {
        final String exportFrom = RestResponse
                .extractSuccessfulProcessStatusResponse(response)
                .getConfig()
                .getExportFrom();
        // The server is expected to truncate fromDate to the minute, so a timestamp of 10:15:42.3
        // must come back as 10:15:00.
        Assertions.assertThat(DateConversionUtil.parseIsoOffsetDatetime(exportFrom))
                .isEqualTo(timestamp.truncatedTo(ChronoUnit.MINUTES));
    }

    private void assertSuccessfulExport() {
        ProcessStatusResponse response = RestResponse.extractSuccessfulProcessStatusResponse(getExportStatus());
        // Only COMPLETED passes. A FAILED or CANCELLED export fails the test here, even though
        // waitForExportCompletion treats it as finished.
        MatcherAssert.assertThat(
                "Assertion error with Status", response.getStatus(), is(ExportProgressStatus.COMPLETED));
    }

    private String getLocalTimeAfterDelay(LocalTime localTime, int secondsToWait) {
        // LocalTime arithmetic wraps past midnight, so 23:59:50 plus 15 s gives "00:00:05". The
        // Instant-based expectation above then moves a day ahead as well, so the two stay
        // consistent.
        return localTime
                .plus(secondsToWait, ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ofPattern("HH:mm:ss"));
    }

    // This is an exact string comparison, so the server's nextRunTime must be formatted exactly
    // like DateConversionUtil.formatToIso.
    private void assertNextExportDate(String expectedExportDate) {
        MatcherAssert.assertThat(
                getExportScheduleConfig().getBody().jsonPath().get("nextRunTime"),
                equalTo(expectedExportDate));
    }
}
