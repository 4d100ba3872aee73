/*
 * Base class for Confluence integration tests that share one RPC client and one REST client. It
 * wraps them into space, page, comment and user helpers. Before each test it deletes test spaces
 * and users, then flushes the index queue. Every export trigger is overridden to flush the index
 * queue first. It also checks the analytics CSV records against a from-date, an exact count,
 * required columns and a fixed header order.
 */
package it.com.tormevex.business.insights.confluence.rest;

import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.confluence.ConfluenceResources;
import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.rest.api.model.ExpansionsParser;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.google.common.collect.ImmutableList;

import io.restassured.response.Response;

import it.com.tormevex.business.insights.IntegrationTestBase;
import it.com.tormevex.business.insights.confluence.rest.clients.CommentClient;
import it.com.tormevex.business.insights.confluence.rest.clients.PageClient;
import it.com.tormevex.business.insights.confluence.rest.clients.SpaceClient;
import it.com.tormevex.business.insights.confluence.rest.clients.UserClient;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;

import static com.atlassian.business.insights.confluence.attribute.AfcEventAttributes.AUTHOR_ATTR;
import static com.atlassian.business.insights.confluence.attribute.AfcEventAttributes.CONTAINER_ID_ATTR;
import static com.atlassian.business.insights.confluence.attribute.AfcEventAttributes.CONTENT_ID_ATTR;
import static com.atlassian.business.insights.confluence.attribute.AfcEventAttributes.ID_ATTR;
import static com.atlassian.business.insights.confluence.attribute.AfcEventAttributes.NAME_ATTR;
import static com.atlassian.business.insights.confluence.attribute.AfcEventAttributes.SPACE_KEY_ATTR;
import static com.atlassian.business.insights.confluence.attribute.SharedAttributes.CREATED_DATE;
import static com.atlassian.business.insights.confluence.attribute.SharedAttributes.INSTANCE_URL;
import static com.atlassian.business.insights.utils.Product.CONFLUENCE;
import static org.assertj.core.api.Assertions.assertThat;

public class ConfluenceIntegrationTestBase extends IntegrationTestBase {

    /**
     * Parsed once; getAllContentDetails requests these expansions, so fetched content carries
     * space, body, version and history data.
     */
    public static final Expansion[] DEFAULT_EXPANSIONS = ExpansionsParser.parse(
            "homepage,container,ancestors.version,body.storage,space,version,history,history.previousVersion,history.lastUpdated");

    /**
     * Static so static helpers such as flushIndex and getAllContentDetails can use them without an
     * instance.
     */
    public static final ConfluenceRpcClient RPC_CLIENT = ConfluenceResources.RPC_CLIENT;
    public static final ConfluenceRestClient REST_CLIENT = ConfluenceResources.REST_CLIENT;

    private final SpaceClient spaceClient;
    private final PageClient pageClient;
    private final CommentClient commentClient;
    private final UserClient userClient;

    /**
     * User and space helpers take both the RPC and REST clients, while page and comment helpers
     * take only REST.
     */
    public ConfluenceIntegrationTestBase() {
        this.userClient = new UserClient(RPC_CLIENT, REST_CLIENT);
        this.spaceClient = new SpaceClient(RPC_CLIENT, REST_CLIENT);
        this.pageClient = new PageClient(REST_CLIENT);
        this.commentClient = new CommentClient(REST_CLIENT);
    }

    /**
     * Flushes any index work still queued when the class's last test has run.
     */
    @AfterAll
    static void tearDown() {
        flushIndex();
    }

    /**
     * Runs as the admin session and returns null when no content with this id is found.
     */
    public static Content getAllContentDetails(final ContentId id) {
        return REST_CLIENT.getAdminSession().contentService()
                .find(DEFAULT_EXPANSIONS).withId(id).fetchOrNull();
    }

    protected static void flushIndex() {
        RPC_CLIENT.getAdminSession().getSystemComponent().flushIndexQueue();
    }

    /**
     * Flushing after the reset makes the index reflect the deletions before the test body runs.
     */
    @BeforeEach
    public void beforeEach() {
        resetInstance();
        flushIndex();
    }

    /**
     * Each trigger override flushes the index queue first, so content a test has just created is
     * indexed before the export starts.
     */
    @Override
    public Response triggerAndWaitForExport() {
        flushIndex();
        return super.triggerAndWaitForExport();
    }

    @Override
    public Response triggerAndWaitForExport(final Instant fromDate) {
        flushIndex();
        return super.triggerAndWaitForExport(fromDate);
    }

    @Override
    public void triggerAndWaitForSuccessfulExport() {
        flushIndex();
        super.triggerAndWaitForSuccessfulExport();
    }

    @Override
    public void triggerAndWaitForSuccessfulExport(final String fromDate) {
        flushIndex();
        super.triggerAndWaitForSuccessfulExport(fromDate);
    }

    @Override
    public void triggerScheduleAndWaitForSuccessfulExport(final String fromDate) {
        flushIndex();
        super.triggerScheduleAndWaitForSuccessfulExport(fromDate);
    }

    protected PageClient pageClient() {
        return pageClient;
    }

    protected UserClient userClient() {
        return userClient;
    }

    protected UserWithDetails createTestUser() {
        return userClient.createTestUser();
    }

    /**
     * Makes ten calls to createTestUser and discards the returned users.
     */
    protected void createTestUsers() {
        IntStream.range(0, 10).forEach(x -> createTestUser());
    }

    protected CommentClient commentClient() {
        return commentClient;
    }

    protected SpaceClient spaceClient() {
        return spaceClient;
    }

    /**
     * Removes spaces and users left by earlier tests.
     */
    private void resetInstance() {
        spaceClient.deleteAllTestSpaces();
        userClient.deleteAllUsers();
    }

    /**
     * A null fromDate skips filtering. eventsSize must be at least 1 here, because the header
     * check reads the first record.
     */
    void verifyExportedAfcEvents(
            int eventsSize, Instant fromDate, List<CsvRecord> exportedAfcEvents) {
        if (fromDate != null) {
            exportedAfcEvents = getEventsMatchingFromDate(exportedAfcEvents, fromDate);
        }

        // The count is compared after date filtering, so only events at or after fromDate (to the
        // second) are counted.
        Assertions.assertEquals(eventsSize, exportedAfcEvents.size());
        for (CsvRecord record : exportedAfcEvents) {
            // Only the instance URL is compared with a value; every other column just has to be
            // non-null.
            assertThat(record.get(INSTANCE_URL.getExportName())).isEqualTo(BASE_URL);
            assertThat(record.get(ID_ATTR.getExportName())).isNotNull();
            assertThat(record.get(CREATED_DATE.getExportName())).isNotNull();
            assertThat(record.get(NAME_ATTR.getExportName())).isNotNull();
            assertThat(record.get(SPACE_KEY_ATTR.getExportName())).isNotNull();
            assertThat(record.get(CONTAINER_ID_ATTR.getExportName())).isNotNull();
            assertThat(record.get(CONTENT_ID_ATTR.getExportName())).isNotNull();
            assertThat(record.get(AUTHOR_ATTR.getExportName())).isNotNull();
        }

        // Headers come from the first record alone and must match this list in exact order; an
        // extra, missing or reordered column fails.
        List<String> headerNames = exportedAfcEvents.get(0).getHeaderNames();
        assertThat(headerNames)
                .containsExactlyElementsOf(ImmutableList.of(
                        INSTANCE_URL.getExportName(),
                        ID_ATTR.getExportName(),
                        NAME_ATTR.getExportName(),
                        CREATED_DATE.getExportName(),
                        AUTHOR_ATTR.getExportName(),
                        SPACE_KEY_ATTR.getExportName(),
                        CONTAINER_ID_ATTR.getExportName(),
                        CONTENT_ID_ATTR.getExportName()));
    }

    /**
     * Passes only when no analytics CSV file is found at all for Confluence.
     */
    void verifyAfcNotExported() {
        Optional<Path> lastFilePath = CsvFileHelper.tryGetLatestModifiedCsv(CONFLUENCE, "analytics");
        assertThat(lastFilePath.isPresent()).isEqualTo(false);
    }

    private List<CsvRecord> getEventsMatchingFromDate(List<CsvRecord> exportedAfcEvents, Instant fromDate) {
        return exportedAfcEvents.stream()
                .filter(event -> isEqualOrAfterFromDate(event, fromDate))
                .collect(Collectors.toList());
    }

    /**
     * Keeps an event whose created date is not before fromDate cut down to whole seconds. For
     * example, a fromDate of 10:00:05.700 becomes 10:00:05. An event created at 10:00:05.200 is
     * then kept, but one created at 10:00:04.900 is dropped.
     */
    private boolean isEqualOrAfterFromDate(CsvRecord afcEvent, Instant fromDate) {
        Instant createdDate = afcEvent.getInstant(CREATED_DATE.getExportName());
        return !createdDate.isBefore(fromDate.truncatedTo(ChronoUnit.SECONDS));
    }
}
