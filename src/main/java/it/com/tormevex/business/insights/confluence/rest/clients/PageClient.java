/*
 * Creates, nests, updates, labels and deletes pages with random titles and bodies, and checks an
 * exported pages CSV against them. Content calls go through a session for the acting user, while
 * label and delete calls use the admin session. assertExportedFileContentToContain reads the
 * "pages" export and finds each expected page by page_id. It fetches the page again with full
 * details, compares sixteen columns as text, and checks the exact header order. There is no
 * row-count check, so extra rows in the export do not fail it.
 */
package it.com.tormevex.business.insights.confluence.rest.clients;

import com.atlassian.business.insights.confluence.extract.ConverterHelper;
import com.atlassian.business.insights.core.util.DateTimeConverter;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentBody;
import com.atlassian.confluence.api.model.content.ContentRepresentation;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Label;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.pagination.SimplePageRequest;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.business.insights.confluence.rest.ConfluenceIntegrationTestBase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Instant;
import org.json.JSONArray;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

public class PageClient {

    /**
     * Exclusive upper bound for random titles, which therefore run from 100 to 254 letters.
     */
    private static final int TITLE_MAX_LENGTH = 255;
    public final ConfluenceRestClient restClient;

    public PageClient(ConfluenceRestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Given a list of pages provided, this method will assert the CSV file content against each page provided
     *
     * @param expectedPages the pages we want to check
     */
    public void assertExportedFileContentToContain(List<Content> expectedPages) {
        // Only the expected pages are looked up; rows for other pages, such as drafts or nested
        // pages not passed in, are ignored.
        List<CsvRecord> exportedPages = CsvFileHelper.dumpCsvFile(Product.CONFLUENCE, "pages");

        expectedPages.forEach(expectedPage -> {
            CsvRecord actual = getPageRowFromCsv(exportedPages, expectedPage);
            doPageCsvAssertions(expectedPage, actual);
        });
    }

    /**
     * Builds a chain of endIndex minus startIndex pages, each a child of the previous one, and
     * returns the deepest. For example, 0 to 2 from page P gives P, A, B and returns B; equal
     * indexes return parentContent as is.
     */
    public Content createNestedPages(final int startIndex, final int endIndex, final Content parentContent, UserWithDetails user) {
        if (startIndex == endIndex) {
            return parentContent;
        }

        return createNestedPages(
                startIndex + 1,
                endIndex,
                createNestedPageOfType(ContentType.PAGE, parentContent, user),
                user
        );
    }

    private void doPageCsvAssertions(Content content, CsvRecord csvRecord) {
        // Fetches the page again so that history, links, ancestors, space, status and body are all
        // present, whatever the caller's Content held.
        final Content page = ConfluenceIntegrationTestBase.getAllContentDetails(content.getId());
        final String pageUrl = ConfluenceIntegrationTestBase.BASE_URL + page.getLinks().get(LinkType.WEB_UI).getPath();
        final String creatorId = page.getHistory().getCreatedBy().optionalUserKey().get().getStringValue();
        final String modifierId = getLastModifier(page).optionalUserKey().get().getStringValue();
        // Page bodies are cut at 10000 characters, a wider limit than the 2000 used for comments.
        final String bodyContent = StringUtils.left(getPageBody(page), 10000);
        final String updatedDate = DateTimeConverter.convertTimestampToDateTime(DateTimeConverter.convertJodaInstantToJavaInstant(getPageLastUpdated(page)));
        final String createdDate = DateTimeConverter.convertTimestampToDateTime(DateTimeConverter.convertJodaInstantToJavaInstant(page.getHistory().getCreatedDate().toInstant()));
        // Label names in the order the label service returns them, rendered as a JSON array such
        // as ["abc","xyz"], or an empty string when the page has no labels.
        final String labels = listToJsonArrayStr(getLabelsAttachedToContent(page).stream().map(Label::getLabel).collect(Collectors.toList()));
        // Version message cut to 2000 characters; updates made here always set the same short
        // message.
        final String versionComment = StringUtils.left(page.getVersion().getMessage(), 2000);

        // Sixteen expectations; their insertion order must match the CSV header order checked
        // below.
        final Map<String, Executable> expectations = ImmutableMap.<String, Executable>builder()
                .put("page_id", () -> assertEquals(page, page.getId().asLong(), csvRecord, "page_id"))
                .put("instance_url", () -> assertEquals(page, ConfluenceIntegrationTestBase.BASE_URL, csvRecord, "instance_url"))
                .put("space_key", () -> assertEquals(page, page.getSpace().getKey(), csvRecord, "space_key"))
                .put("page_url", () -> assertEquals(page, pageUrl, csvRecord, "page_url"))
                .put("page_type", () -> assertEquals(page, page.getType().getType(), csvRecord, "page_type"))
                .put("page_title", () -> assertEquals(page, page.getTitle(), csvRecord, "page_title"))
                .put("page_status", () -> assertEquals(page, page.getStatus().getValue(), csvRecord, "page_status"))
                .put("page_content", () -> assertEquals(page, bodyContent, csvRecord, "page_content"))
                .put("page_parent_id", () -> assertEquals(page, getParentPageId(page), csvRecord, "page_parent_id"))
                .put("labels", () -> assertEquals(page, labels, csvRecord, "labels"))
                .put("page_version", () -> assertEquals(page, page.getVersion().getNumber(), csvRecord, "page_version"))
                .put("creator_id", () -> assertEquals(page, creatorId, csvRecord, "creator_id"))
                .put("last_modifier_id", () -> assertEquals(page, modifierId, csvRecord, "last_modifier_id"))
                .put("created_date", () -> assertEquals(page, createdDate, csvRecord, "created_date"))
                .put("updated_date", () -> assertEquals(page, updatedDate, csvRecord, "updated_date"))
                .put("last_update_description", () -> assertEquals(page, versionComment, csvRecord, "last_update_description"))
                .build();

        // Runs all column checks and reports every mismatch in one failure.
        Assertions.assertAll(String.format("Asserting values for page id[%s]", page.getId()), expectations.values());
        org.assertj.core.api.Assertions.assertThat(csvRecord.getHeaderNames()).containsExactlyElementsOf(expectations.keySet());
    }

    private String listToJsonArrayStr(List<String> listToBeMapped) {
        // Null or empty lists give an empty string rather than "[]", matching how the export
        // writes pages without labels.
        return CollectionUtils.isEmpty(listToBeMapped) ? "" : new JSONArray(listToBeMapped).toString();
    }

    private Person getLastModifier(Content page) {
        return page.getHistory().getLastUpdatedRef().existsAndExpanded()
                ? page.getHistory().getLastUpdatedRef().get().getBy()
                : page.getHistory().getCreatedBy();
    }

    private Instant getPageLastUpdated(Content page) {
        return page.getHistory().getLastUpdatedRef().existsAndExpanded()
                ? page.getHistory().getLastUpdatedRef().get().getWhen().toInstant()
                : page.getHistory().getCreatedDate().toInstant();
    }

    /**
     * Returns the unescaped value of whichever body entry the map yields first, or an empty string
     * if the page has no body. If several representations are present, the choice depends on the
     * map's iteration order.
     */
    private String getPageBody(Content page) {
        for (Map.Entry<ContentRepresentation, ContentBody> entry : page.getBody().entrySet()) {
            return ConverterHelper.unescapeXhtml(entry.getValue().getValue());
        }
        return "";
    }

    @Nonnull
    private String getParentPageId(final Content page) {
        // No ancestors means a top-level page and an empty page_parent_id; otherwise the last
        // ancestor's id is expected, whereas comments use the first.
        if (page.getAncestors().isEmpty()) {
            return "";
        }
        return String.valueOf(page.getAncestors()
                .get(page.getAncestors().size() - 1)
                .getId()
                .asLong());
    }

    /**
     * Creates a titled, bodied page of the given type in the space as the given user, and returns
     * the server's copy.
     */
    public Content createPageOfType(ContentType contentType, Space space, UserWithDetails user) {
        return getContentServiceForUser(user)
                .create(randomContent(contentType, space).build());
    }

    /**
     * Same as createPageOfType but with draft status, and the created content is not returned.
     */
    public void createDraftPageOfType(ContentType contentType, Space space, UserWithDetails user) {
        getContentServiceForUser(user)
                .create(randomContent(contentType, space)
                        .status(ContentStatus.DRAFT)
                        .build());
    }

    /**
     * Returns an unbuilt builder so that callers can add a status or a parent before creating.
     */
    private Content.ContentBuilder randomContent(ContentType contentType, Space space) {
        String title = RandomStringUtils.randomAlphabetic(100, TITLE_MAX_LENGTH);
        return Content.builder()
                .space(space)
                .type(contentType)
                .title(title)
                .body(getRandomContentBody());
    }

    /**
     * Child page placed in the parent's space with the parent set, so the export should show the
     * parent's id in page_parent_id.
     */
    public Content createNestedPageOfType(ContentType contentType, Content parent, UserWithDetails user) {
        return getContentServiceForUser(user).create(
                randomContent(contentType, parent.getSpace())
                        .parent(parent)
                        .build()
        );
    }

    /**
     * Like a comment edit, but with a new random wiki body; the next version number, for example 4
     * from 3, is required for the update, so the passed Content must include its version.
     */
    public Content updateBodyAndIncreaseVersionNumber(UserWithDetails user, Content content) {
        final int currentVersionNum = content.getVersion().getNumber();
        final int newVersionNum = currentVersionNum + 1;
        final ContentBody newBody = getRandomContentBody();
        final Content newContent = Content.builder(content)
                .body(ImmutableMap.of(newBody.getRepresentation(), newBody))
                .version(Version.builder()
                        .number(newVersionNum)
                        .message("my fancy change comment!")
                        .build())
                .build();

        return getContentServiceForUser(user).update(newContent);
    }

    /**
     * Reads the labels with the admin session, using a page request from 0 up to Integer.MAX_VALUE
     * so that every label comes back in one page of results.
     */
    public List<Label> getLabelsAttachedToContent(Content content) {
        return restClient.getAdminSession()
                .contentLabelService()
                .getLabels(content.getId(), Collections.emptyList(), new SimplePageRequest(0, Integer.MAX_VALUE))
                .getResults();
    }

    public void addRandomLabelsToContent(Content content) {
        // Three random 10-letter labels; they coincide only by chance.
        List<Label> labels = ImmutableList.of(randomLabel(), randomLabel(), randomLabel());
        // Added as admin; the returned results are not used.
        restClient.getAdminSession()
                .contentLabelService()
                .addLabels(content.getId(), labels)
                .getResults();
    }

    public Label randomLabel() {
        return Label.builder(RandomStringUtils.randomAlphabetic(10))
                .build();
    }

    public void deleteContent(Content content) {
        // Deletes through the admin session, so it does not depend on who created the content.
        restClient.getAdminSession().contentService().delete(content);
    }

    public ContentBody getRandomContentBody() {
        // 5000 to 49999 random letters in wiki representation; the export comparison reads
        // whatever body representation the later fetch returns, not this one.
        String bodyText = RandomStringUtils.randomAlphabetic(5000, 50000);

        return ContentBody.contentBodyBuilder()
                .representation(ContentRepresentation.WIKI)
                .value(bodyText)
                .build();
    }

    // --- Helper methods

    public CsvRecord getPageRowFromCsv(List<CsvRecord> exportedSpaces, Content content) {
        // Finds the first row whose page_id, read as a long, equals the content id, and throws
        // NoSuchElementException naming the id otherwise. The list holds page rows despite the
        // parameter name.
        return exportedSpaces.stream()
                .filter(csvRecord -> content.getId().asLong() == (csvRecord.getLong("page_id")))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(String.format(
                        "Could not find Page [id:%s] in the CSV",
                        content.getId())));
    }

    /**
     * Opens a new session for the user on each call, so the server records that user as creator or
     * modifier.
     */
    protected ContentService getContentServiceForUser(UserWithDetails user) {
        return restClient.createSession(user).contentService();
    }

    /**
     * The parameter named actual is the expected value, compared as String.valueOf with the raw
     * CSV text, so version 3 must be written as "3".
     */
    private void assertEquals(Content content, Object actual, CsvRecord csvRecord, String field) {
        final String actualValue = csvRecord.get(field);
        org.assertj.core.api.Assertions.assertThat(actualValue)
                .withFailMessage(String.format("Expected %s to match source but didn't for page id[%s]. CSV-value[%s], expected[%s]", field, content.getId(), actualValue, actual))
                .isEqualTo(String.valueOf(actual));
    }

}
