/*
 * Creates comments and nested replies, edits them through a REST session for the acting user, and
 * then checks an exported comments CSV against what the server reports for those comments. The
 * creation methods return the server's Content, which callers pass to
 * assertExportedFileContentToContain. That method reads the "comments" export once, requires its
 * row count to match, and finds the row for each expected comment by id. It then fetches the
 * comment again with full details and compares all ten columns as text. The export must already
 * exist when the assertion runs.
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
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Version;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.api.model.people.Person;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.atlassian.confluence.test.rest.api.ConfluenceRestClient;
import com.google.common.collect.ImmutableMap;

import it.com.tormevex.business.insights.confluence.rest.ConfluenceIntegrationTestBase;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.assertj.core.api.Assertions;
import org.joda.time.Instant;
import org.junit.jupiter.api.function.Executable;

public class CommentClient {

    /**
     * Source of every session; each content call opens a new session for the acting user through
     * getContentServiceForUser, so the server records that user as author or modifier.
     */
    public final ConfluenceRestClient restClient;

    public CommentClient(ConfluenceRestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Given a list of comments provided, this method will assert the CSV file content against each comment provided
     *
     * @param expectedComments the comments we want to check
     */
    public void assertExportedFileContentToContain(List<Content> expectedComments) {
        List<CsvRecord> exportedComments = CsvFileHelper.dumpCsvFile(Product.CONFLUENCE, "comments");
        // Makes the check exact: an extra or missing comment row fails here even when every
        // expected comment is found below.
        Assertions.assertThat(exportedComments.size()).isEqualTo(expectedComments.size());

        expectedComments.forEach(expectedComment -> {
            CsvRecord actual = getCommentRowFromCsv(exportedComments, expectedComment);
            doCommentCsvAssertions(expectedComment, actual);
        });
    }

    /**
     * Builds a chain of endIndex minus startIndex replies, each answering the previous one, and
     * returns the deepest. For example, start 0 and end 3 from comment C gives C, R1, R2, R3 and
     * returns R3; equal indexes return parentContent untouched. Recursion stops only when the two
     * indexes meet.
     */
    public Content createNestedReplies(final int startIndex, final int endIndex, final Content parentContent, final UserWithDetails user) {
        if (startIndex == endIndex) {
            return parentContent;
        }
        // Body is 50 to 199 random letters, since the upper bound of randomAlphabetic is
        // exclusive.
        final Content page = reply(user, parentContent, RandomStringUtils.randomAlphabetic(50, 200));

        return createNestedReplies(startIndex + 1, endIndex, page, user);
    }

    /**
     * Top-level comment on the given container, created as the given user with a storage-format
     * body.
     */
    public Content createComment(UserWithDetails user, Content container, String text) {
        return getContentServiceForUser(user)
                .create(Content.builder()
                        .type(ContentType.COMMENT)
                        .container(container)
                        .body(text, ContentRepresentation.STORAGE)
                        .build());
    }

    /**
     * Takes the container from the parent so the reply sits on the same page, and sets the parent
     * so it is nested; getParentCommentId later reads it back from the ancestors.
     */
    public Content reply(final UserWithDetails user, final Content parent, final String body) {
        return getContentServiceForUser(user)
                .create(Content.builder()
                        .type(ContentType.COMMENT)
                        .container(parent.getContainer())
                        .parent(parent)
                        .body(body, ContentRepresentation.STORAGE)
                        .build());
    }

    /**
     * The update carries the next version number, for example 1 becomes 2, so the passed Content
     * must include its version. The body map is replaced by a single storage representation, and
     * every update gets the same version message.
     */
    public Content updateComment(UserWithDetails user, Content content, String newContentBody) {
        final int currentVersionNum = content.getVersion().getNumber();
        final int newVersionNum = currentVersionNum + 1;
        final ContentBody newBody = ContentBody.contentBodyBuilder()
                .representation(ContentRepresentation.STORAGE)
                .value(newContentBody)
                .build();

        final Content newContent = Content.builder(content)
                .body(ImmutableMap.of(newBody.getRepresentation(), newBody))
                .version(Version.builder()
                        .number(newVersionNum)
                        .message("my fancy change comment!")
                        .build())
                .build();

        return getContentServiceForUser(user).update(newContent);
    }

    // --- Helper methods

    protected ContentService getContentServiceForUser(UserWithDetails user) {
        return restClient.createSession(user).contentService();
    }

    /**
     * Matches on comment_id read as a long and takes the first hit. If no row matches, it throws
     * NoSuchElementException naming the id. Despite the parameter name, the list holds comment
     * rows.
     */
    private CsvRecord getCommentRowFromCsv(List<CsvRecord> exportedSpaces, Content content) {
        return exportedSpaces.stream()
                .filter(record -> content.getId().asLong() == (record.getLong("comment_id")))
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(String.format(
                        "Could not find Comment [id:%s] in the CSV",
                        content.getId())));
    }

    private void doCommentCsvAssertions(Content content, CsvRecord csvRecord) {
        // Fetches the comment again with all details because the caller's Content may lack the
        // history, links, ancestors or body that the expectations read.
        final Content comment = ConfluenceIntegrationTestBase.getAllContentDetails(content.getId());
        final long pageId = comment.getContainer().getId().asLong();
        final String pageUrl = ConfluenceIntegrationTestBase.BASE_URL + comment.getLinks().get(LinkType.WEB_UI).getPath();
        final String creatorId = comment.getHistory().getCreatedBy().optionalUserKey().get().getStringValue();
        final String modifierId = getLastModifier(comment).optionalUserKey().get().getStringValue();
        // Expected text is the storage body with XHTML unescaped and cut to 2000 characters, so a
        // 2500-character body is compared by its first 2000.
        final String bodyContent = StringUtils.left(ConverterHelper.unescapeXhtml(comment.getBody().get(ContentRepresentation.STORAGE).getValue()), 2000);
        // Uses the last-update time when it is expanded and falls back to the creation time
        // otherwise, matching getLastModifier.
        final String updatedDate = DateTimeConverter.convertTimestampToDateTime(DateTimeConverter.convertJodaInstantToJavaInstant(getCommentLastUpdated(comment)));
        final String createdDate = DateTimeConverter.convertTimestampToDateTime(DateTimeConverter.convertJodaInstantToJavaInstant(comment.getHistory().getCreatedDate().toInstant()));

        // Insertion order matters: the header check below compares the CSV header names to these
        // keys in this exact order.
        final Map<String, Executable> expectations = ImmutableMap.<String, Executable>builder()
                .put("comment_id", () -> assertEquals(comment, comment.getId().asLong(), csvRecord, "comment_id"))
                .put("instance_url", () -> assertEquals(comment, ConfluenceIntegrationTestBase.BASE_URL, csvRecord, "instance_url"))
                .put("comment_url", () -> assertEquals(comment, pageUrl, csvRecord, "comment_url"))
                .put("page_id", () -> assertEquals(comment, pageId, csvRecord, "page_id"))
                .put("parent_comment_id", () -> assertEquals(comment, getParentCommentId(comment), csvRecord, "parent_comment_id"))
                .put("comment_content", () -> assertEquals(comment, bodyContent, csvRecord, "comment_content"))
                .put("creator_id", () -> assertEquals(comment, creatorId, csvRecord, "creator_id"))
                .put("last_modifier_id", () -> assertEquals(comment, modifierId, csvRecord, "last_modifier_id"))
                .put("created_date", () -> assertEquals(comment, createdDate, csvRecord, "created_date"))
                .put("updated_date", () -> assertEquals(comment, updatedDate, csvRecord, "updated_date"))
                .build();

        // assertAll runs every column check and reports all mismatches together instead of
        // stopping at the first.
        org.junit.jupiter.api.Assertions.assertAll(String.format("Asserting values for content id[%s]", comment.getId()), expectations.values());
        // Header names must be exactly these ten, in this order, with no extra or missing column.
        Assertions.assertThat(csvRecord.getHeaderNames()).containsExactlyElementsOf(expectations.keySet());
    }

    /**
     * The parameter named actual is the expected source value. It is compared as String.valueOf
     * against the raw CSV text, so a long id 42 must appear as "42".
     */
    private void assertEquals(Content content, Object actual, CsvRecord csvRecord, String field) {
        final String actualValue = csvRecord.get(field);
        Assertions.assertThat(actualValue)
                .withFailMessage(String.format("Expected %s to match source but didn't for comment id[%s]. CSV-value[%s], expected[%s]", field, content.getId(), actualValue, actual))
                .isEqualTo(String.valueOf(actual));
    }

    /**
     * Comment that was never edited has no expanded last-update reference, so its creator counts
     * as last modifier.
     */
    private Person getLastModifier(Content comment) {
        return comment.getHistory().getLastUpdatedRef().existsAndExpanded()
                ? comment.getHistory().getLastUpdatedRef().get().getBy()
                : comment.getHistory().getCreatedBy();
    }

    private Instant getCommentLastUpdated(Content comment) {
        return comment.getHistory().getLastUpdatedRef().existsAndExpanded()
                ? comment.getHistory().getLastUpdatedRef().get().getWhen().toInstant()
                : comment.getHistory().getCreatedDate().toInstant();
    }

    /**
     * Top-level comments have no ancestors and map to an empty string; otherwise the first
     * ancestor's id is expected in parent_comment_id.
     */
    @Nonnull
    private String getParentCommentId(final Content comment) {
        if (comment.getAncestors().isEmpty()) {
            return "";
        }
        return String.valueOf(comment.getAncestors()
                .stream()
                .findFirst()
                .get()
                .getId()
                .asLong());
    }

}
