/*
 * Test helper that creates, archives and deletes Confluence spaces through RPC and REST sessions,
 * then checks the exported "spaces" CSV against live Confluence data. For each expected space,
 * assertExportedFileContentToContain finds the CSV row by key, loads the space's home page content
 * and a CQL search result, derives the expected column values from them, and asserts every column
 * together along with the exact header order. The two clients are shared through public final
 * fields, and each method asks one of them for an admin or per-author session.
 */
package it.com.tormevex.business.insights.confluence.rest.clients;

import static com.atlassian.business.insights.core.util.DateTimeConverter.convertJodaInstantToJavaInstant;
import static com.atlassian.business.insights.core.util.DateTimeConverter.convertTimestampToDateTime;
import static com.atlassian.business.insights.utils.Product.CONFLUENCE;
import static com.atlassian.business.insights.utils.files.CsvFileHelper.dumpCsvFile;
import static com.atlassian.confluence.api.model.content.Space.builder;
import static it.com.tormevex.business.insights.confluence.rest.ConfluenceIntegrationTestBase.BASE_URL;
import static it.com.tormevex.business.insights.confluence.rest.ConfluenceIntegrationTestBase.DEFAULT_EXPANSIONS;
import static it.com.tormevex.business.insights.confluence.rest.ConfluenceIntegrationTestBase.getAllContentDetails;
import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.time.temporal.ChronoUnit.SECONDS;
import static org.apache.commons.lang3.RandomStringUtils.randomAlphabetic;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.junit.jupiter.api.Assertions.assertAll;

import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;
import com.atlassian.confluence.api.model.longtasks.LongTaskSubmission;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.model.search.SearchOptions;
import com.atlassian.confluence.api.model.search.SpaceSearchResult;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.atlassian.confluence.test.rpc.api.ConfluenceRpcClient;
import com.google.common.collect.ImmutableMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.function.Executable;

public class SpaceClient {
    protected static final String SPACE_PREFIX = "test-space-";
    public final ConfluenceRpcClient rpcClient;
    public final ConfluenceRestClient restClient;

    public SpaceClient(ConfluenceRpcClient rpcClient, ConfluenceRestClient restClient) {
        this.rpcClient = rpcClient;
        this.restClient = restClient;
    }

    /**
     * The row count is checked first, so extra or missing rows fail before any per-space check;
     * rows are then matched by key, so their order in the CSV does not matter.
     */
    public void assertExportedFileContentToContain(List<Pair<Space, SpaceStatus>> expectedSpaces) {
        List<CsvRecord> exportedSpaces = dumpCsvFile(CONFLUENCE, "spaces");
        assertThat(exportedSpaces.size()).isEqualTo(expectedSpaces.size());
        expectedSpaces.forEach(expectedSpace -> {
            CsvRecord actual = getSpaceRowFromCsv(exportedSpaces, expectedSpace.getLeft());
            doSpaceCsvAssertions(expectedSpace, actual);
        });
    }

    /**
     * Only the first page of up to 1000 spaces is fetched, and every space returned is deleted,
     * not just those named with SPACE_PREFIX. Each delete is a long task that is awaited (up to
     * 120 seconds, polling every 2) before the next one starts.
     */
    public void deleteAllTestSpaces() {
        restClient.getAdminSession()
                .spaceService()
                .find()
                .fetchMany(new SimplePageRequest(0, 1000))
                .forEach(space -> {
                    LongTaskSubmission taskSubmission = restClient.getAdminSession().spaceService().delete(space);
                    restClient.getAdminSession().longTask().waitForLongTaskResult(taskSubmission.getId(), "Could not delete Space!", Duration.ofSeconds(120), Duration.ofSeconds(2));
                });

    }

    public Space createGlobalSpace(UserWithDetails author, boolean isPrivate) {
        // Four random letters, lowercased, so "QwEr" becomes "qwer".
        String key = randomAlphabetic(4).toLowerCase();
        String title = SPACE_PREFIX + randomAlphabetic(50);
        // The length falls between 100 inclusive and 10000 exclusive.
        String description = randomAlphabetic(100, 10000);
        // Created through the author's own session, so the author is recorded as its creator.
        return restClient.createSession(author).spaceService().create(builder().key(key).name(title).description(ContentRepresentation.PLAIN, description).build(), isPrivate);
    }

    public Space createPersonalSpace(UserWithDetails author) {
        // The admin RPC session creates the personal space on behalf of the given author.
        return rpcClient.getAdminSession().createPersonalSpace(author);
    }

    public void archiveSpace(UserWithDetails author, Space space) {
        rpcClient.createSession(author).archiveSpace(space);
    }

    /**
     * Builds one assertion per CSV column from two live lookups: the home page history supplies
     * the creator, created date and last updater, and the CQL search result supplies the space URL
     * and last-modified time.
     */
    private void doSpaceCsvAssertions(Pair<Space, SpaceStatus> spaceStatusHolder, CsvRecord actual) {
        Space space = spaceStatusHolder.getLeft();
        SpaceStatus status = spaceStatusHolder.getRight();
        String spaceType = space.getType().getType();

        Content spaceHomepageContent = getHomePageContentForSpace(space);
        SpaceSearchResult searchResult = getSpaceDetails(space);

        String spaceUrl = BASE_URL + searchResult.getUrl();
        // Kept as an Instant because it is compared with a tolerance, while updatedDate is
        // formatted to a string and compared exactly.
        Instant createdDate = convertJodaInstantToJavaInstant(spaceHomepageContent.getHistory().getCreatedDate().toInstant());
        Person createdBy = spaceHomepageContent.getHistory().getCreatedBy();
        String updatedDate = convertTimestampToDateTime(convertJodaInstantToJavaInstant(searchResult.getLastModified().toInstant()));
        // Both get() here and optionalUserKey().get() in the map below throw if the value is
        // absent, which fails the assertion for that space.
        Person updateBy = spaceHomepageContent.getHistory().getLastUpdatedRef().get().getBy();
        String homepageUrl = getHomePageUrl(spaceType, spaceHomepageContent, spaceUrl);

        // ImmutableMap keeps insertion order, so the key set also serves as the expected CSV
        // header order.
        final Map<String, Executable> expectations = ImmutableMap.<String, Executable>builder()
                .put("space_key", () -> assertEquals(space, space.getKey(), actual, "space_key"))
                .put("instance_url", () -> assertEquals(space, BASE_URL, actual, "instance_url"))
                .put("space_url", () -> assertEquals(space, spaceUrl, actual, "space_url"))
                .put("homepage_url", () -> assertEquals(space, homepageUrl, actual, "homepage_url"))
                .put("space_name", () -> assertEquals(space, space.getName(), actual, "space_name"))
                .put("space_type", () -> assertEquals(space, spaceType, actual, "space_type"))
                .put("space_status", () -> assertEquals(space, status.getValue().toUpperCase(), actual, "space_status"))
                .put("creator_id", () -> assertEquals(space, createdBy.optionalUserKey().get().getStringValue(), actual, "creator_id"))
                .put("last_modifier_id", () -> assertEquals(space, updateBy.optionalUserKey().get().getStringValue(), actual, "last_modifier_id"))
                .put("created_date", () -> {
                    // Passes when the two instants are at most 10 seconds apart, e.g. 12:00:05
                    // against 12:00:12.
                    assertThat(createdDate).isCloseTo(actual.getInstant("created_date"), within(10, SECONDS));
                })
                .put("updated_date", () -> assertEquals(space, updatedDate, actual, "updated_date"))
                .build();

        // assertAll runs every column check and reports all failures together instead of stopping
        // at the first.
        assertAll(String.format("Asserting values for space key[%s]", space.getKey()), expectations.values());
        // Requires the same header names in the same order as the map keys, with nothing extra.
        assertThat(actual.getHeaderNames()).containsExactlyElementsOf(expectations.keySet());
    }

    /**
     * If several rows share the key, the first one wins; if none match, the exception names the
     * missing key.
     */
    private CsvRecord getSpaceRowFromCsv(List<CsvRecord> exportedSpaces, Space space) {
        return exportedSpaces.stream()
                .filter(record -> space.getKey().equals(record.get("space_key")))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(String.format("Could not find space [key:%s] in the CSV", space.getKey())));
    }

    private SpaceSearchResult getSpaceDetails(Space space) {
        // The terms are joined with '+' inside the CQL string. Archived spaces are included so
        // archived test spaces are still found, and a page size of 1 is enough because only the
        // first result is used.
        final String cqlSearch = format("space.key='%s'+AND+type=space", space.getKey());
        return restClient
                .getAdminSession()
                .cqlSearchService().search(cqlSearch, SearchOptions.builder().includeArchivedSpaces(true).build(), new SimplePageRequest(0, 1), DEFAULT_EXPANSIONS)
                .getResults()
                .stream()
                .findFirst()
                .orElseThrow(() -> new RuntimeException("Could not find space:" + space.getKey()));
    }

    private String getHomePageUrl(String spaceType, Content homepageContent, String spaceUrl) {
        // Personal home pages are addressed by numeric page id; other spaces use the space URL
        // plus the encoded title, so "My Home" gives spaceUrl + "/My+Home".
        if ("personal".equals(spaceType)) {
            return BASE_URL + "/pages/viewpage.action?pageId=" + homepageContent.getId().asLong();
        }
        return spaceUrl + "/" + encodeUrl(homepageContent.getTitle());
    }

    /**
     * Returns whatever content the admin session finds in the space with the default expansions,
     * or null when nothing is found.
     */
    private Content getPersonalSpaceHomepageContents(Space expected) {
        return restClient.getAdminSession().
                contentService().
                find(DEFAULT_EXPANSIONS)
                .withSpace(expected)
                .fetchOrNull();
    }

    /**
     * The parameter named actual holds the expected value, compared with the CSV cell in
     * actualColumn; the Space serves only to put its key in the failure message.
     */
    private void assertEquals(Space expected, String actual, CsvRecord actualCsvRow, String actualColumn) {
        String value = actualCsvRow.get(actualColumn);
        assertThat(value)
                .withFailMessage(String.format("Expected %s to match source but didn't for space key[%s]. CSV-value[%s], expected[%s]", actualColumn, expected.getKey(), value, actual))
                .isEqualTo(actual);
    }

    /**
     * URLEncoder uses form encoding, so spaces become '+'. UTF-8 is always supported by the JVM,
     * so the catch only satisfies the checked exception.
     */
    private String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, UTF_8.toString());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Could not encode url" + url);
        }
    }

    /**
     * Personal spaces are resolved by a content search within the space, while other spaces follow
     * their homepage reference id, and that get() throws when the space has no homepage reference.
     */
    public Content getHomePageContentForSpace(Space space){
        String spaceType = space.getType().getType();
        if (spaceType.equals("personal")) {
            return getPersonalSpaceHomepageContents(space);
        }
        return getAllContentDetails(space.getHomepageRef().get().getId());
    }
}
