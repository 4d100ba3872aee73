/*
 * Integration tests that build Confluence users, spaces, pages, blog posts and comments through
 * the REST test clients, then trigger exports and check the resulting CSV files. Each export test
 * wraps its checks in an Executable or a Consumer<Instant> and hands it to the inherited
 * triggerExportsThenAssert. The shared assertExportStatus helper compares row counts in the
 * spaces, pages, comments and users CSV dumps. Expected user counts are read from the live user
 * list when the check runs, so users made or deleted by the test are reflected. Two tests call the
 * export endpoint directly to check date handling.
 */
package it.com.tormevex.business.insights.confluence.rest;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.async.AsyncTestUtils;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.SpaceStatus;
import com.atlassian.confluence.test.api.model.person.UserWithDetails;
import com.google.common.collect.ImmutableList;

import io.restassured.response.Response;

import it.util.TimingExtension;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;

/**
 * JUnit 5 applies a class-level timeout to each test method, so every test, including the 90-page
 * and 150-comment nesting test, must finish within five minutes.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
@ExtendWith(TimingExtension.class)
class ExportToCsvIT extends ConfluenceIntegrationTestBase {

    @Test
    void triggeringAnExport_shouldExportAllConfluenceSpaces() throws Throwable {
        UserWithDetails user1 = createTestUser();
        UserWithDetails user2 = createTestUser();
        // All three spaces are created before any export, so the spaces CSV must hold exactly
        // three rows: open, archived and personal.
        Space openSpace = spaceClient().createGlobalSpace(user1, false);
        Space archivedPrivateSpace =
                spaceClient().createGlobalSpace(user2, true);
        // The archived space must still be exported, with an ARCHIVED status rather than being
        // dropped.
        spaceClient().archiveSpace(user2, archivedPrivateSpace);
        Space personalSpace = spaceClient().createPersonalSpace(user1);

        Executable assertion = () -> {
            List<UserWithDetails> expectedUsersToExport = userClient().getAllUsers();
            // No pages are created, yet the pages CSV is expected to hold three rows, one home
            // page per space, as assertExportStatus adds the space count to the page count.
            assertExportStatus(expectedUsersToExport.size(), 3, 0, 0);
            List<Pair<Space, SpaceStatus>> spacesToBeExported = ImmutableList.of(
                    Pair.of(openSpace, SpaceStatus.CURRENT),
                    Pair.of(archivedPrivateSpace, SpaceStatus.ARCHIVED),
                    Pair.of(personalSpace, SpaceStatus.CURRENT));

            spaceClient().assertExportedFileContentToContain(spacesToBeExported);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_shouldExportAllPagesAndBlogs() throws Throwable {
        UserWithDetails user1 = createTestUser();
        UserWithDetails user2 = createTestUser();
        Space defaultSpace = spaceClient().createGlobalSpace(user1, false);
        Space someOtherSpace = spaceClient().createGlobalSpace(user1, false);
        Content rootPage = pageClient().createNestedPageOfType(ContentType.PAGE,
                spaceClient().getHomePageContentForSpace(defaultSpace), user1);
        Content firstChildPage = pageClient().createNestedPageOfType(ContentType.PAGE, rootPage, user1);
        // Lets update this page so in DB there are multiple revisions for the same page
        Content secondChildPage = pageClient().createNestedPageOfType(ContentType.PAGE, firstChildPage, user2);
        // The reassigned reference holds the newer version, so the expected list compares against
        // the updated revision and the page must appear once, not once per revision.
        secondChildPage = pageClient().updateBodyAndIncreaseVersionNumber(user1, secondChildPage);

        Content orphanPage = pageClient().createPageOfType(ContentType.PAGE, someOtherSpace, user2);
        // Let's add a blog post with labels
        Content orphanBlogWithLabels = pageClient().createPageOfType(ContentType.BLOG_POST, someOtherSpace, user2);
        pageClient().addRandomLabelsToContent(orphanBlogWithLabels);

        Content leafNodeBlog = pageClient().createNestedPageOfType(ContentType.BLOG_POST, orphanBlogWithLabels, user1);
        Content pageToBeTrashed = pageClient().createNestedPageOfType(ContentType.PAGE, firstChildPage, user2);
        // The trashed page is left out of expectedPagesToBeExported, so the check fails if deleted
        // content is exported.
        pageClient().deleteContent(pageToBeTrashed);
        // Draft pages and blog posts are also in the content table, but we are not exporting them so need to
        // be excluded
        pageClient().createDraftPageOfType(ContentType.PAGE, defaultSpace, user1);
        pageClient().createDraftPageOfType(ContentType.BLOG_POST, defaultSpace, user1);

        List<Content> expectedPagesToBeExported =
                ImmutableList.of(rootPage, firstChildPage, secondChildPage, leafNodeBlog, orphanPage,
                        orphanBlogWithLabels);

        Executable assertion = () -> {
            List<UserWithDetails> expectedUsersToExport = userClient().getAllUsers();
            // Two spaces and six pages give 6 + 2 = 8 expected page rows, the extra two being the
            // space home pages; the two drafts must not add rows.
            assertExportStatus(expectedUsersToExport.size(), 2, expectedPagesToBeExported.size(), 0);

            pageClient().assertExportedFileContentToContain(expectedPagesToBeExported);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_shouldExportAllComments() throws Throwable {
        UserWithDetails user1 = createTestUser();
        UserWithDetails user2 = createTestUser();
        Space space = spaceClient().createGlobalSpace(user1, false);
        Content page = pageClient().createPageOfType(ContentType.PAGE, space, user2);
        Content blog = pageClient().createPageOfType(ContentType.BLOG_POST, space, user2);

        Content rootComment =
                commentClient().createComment(user1, page, RandomStringUtils.randomAlphabetic(2500));
        Content firstReply =
                commentClient().reply(user1, rootComment, RandomStringUtils.randomAlphabetic(500));
        Content secondReply =
                commentClient().reply(user2, firstReply, RandomStringUtils.randomAlphabetic(600));

        // Create a different root comment this time on the page (not a reply to another comment) and update it
        Content secondComment = commentClient().createComment(user1, page,
                RandomStringUtils.randomAlphabetic(800));
        // Only the updated comment is kept in the expected list, so its latest body is what the
        // export must show.
        secondComment = commentClient().updateComment(user1, secondComment, "my updated comment");

        // Create a root comment on a different document, this time a blog
        Content commentOnBlog = commentClient().createComment(user1, blog, RandomStringUtils.randomAlphabetic(
                800));
        Content replyToCommentOnBlog =
                commentClient().reply(user2, commentOnBlog,
                        RandomStringUtils.randomAlphabetic(500));

        // Let's create a comment and delete it
        Content commentToBeDeleted = commentClient().reply(user2, commentOnBlog, "I will be deleted");
        // The deleted reply is not in commentsToBeExported, so six comment rows are expected, not
        // seven.
        pageClient().deleteContent(commentToBeDeleted);

        List<Content> commentsToBeExported = ImmutableList.of(rootComment, firstReply, secondReply, secondComment,
                commentOnBlog, replyToCommentOnBlog);

        Executable assertion = () -> {
            List<UserWithDetails> expectedUsersToExport = userClient().getAllUsers();
            // One space with a page and a blog post gives 2 + 1 = 3 page rows, counting the space
            // home page.
            assertExportStatus(expectedUsersToExport.size(), 1, 2, commentsToBeExported.size());

            commentClient().assertExportedFileContentToContain(commentsToBeExported);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_shouldExportAllUsers() throws Throwable {
        createTestUsers();

        // Let's delete 2 users and see that they are not exported anymore
        userClient().deleteUser(createTestUser().getUsername());
        // Each deleted user is created and removed in a single step, so it never appears in the
        // list read by getAllUsers in the assertion.
        userClient().deleteUser(createTestUser().getUsername());

        Executable assertion = () -> {
            List<UserWithDetails> expectedUsersToExport = userClient().getAllUsers();
            // No spaces exist here, so the spaces, pages and comments CSVs must all be empty.
            assertExportStatus(expectedUsersToExport.size(), 0, 0, 0);

            userClient().assertExportedFileContentToContain(expectedUsersToExport);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExport_withLotsOfNestedContents_shouldExportAllNestedChildren() throws Throwable {
        int numberOfNestedPagesToCreate = 90;
        int numberOfNestedCommentsToCreate = 150;
        UserWithDetails user1 = createTestUser();
        Space space = spaceClient().createGlobalSpace(user1, false);
        Content rootPage = pageClient().createPageOfType(ContentType.PAGE, space, user1);
        Content rootComment = commentClient().createComment(user1, rootPage, "reply to me!");

        // The nested chain is built under rootPage, and rootPage is then appended so the content
        // check covers the top of the chain as well.
        List<Content> allPages = pageClient().createNestedPages(0, numberOfNestedPagesToCreate - 1, rootPage, user1)
                                             .getAncestors();
        allPages.add(rootPage);

        commentClient().createNestedReplies(0, numberOfNestedCommentsToCreate - 1, rootComment, user1)
                       .getAncestors();

        Executable assertion = () -> {
            List<UserWithDetails> expectedUsersToExport = userClient().getAllUsers();
            // The counts are exact: 90 pages plus one home page gives 91 page rows, and exactly
            // 150 comment rows.
            assertExportStatus(expectedUsersToExport.size(), 1, numberOfNestedPagesToCreate,
                    numberOfNestedCommentsToCreate);

            pageClient().assertExportedFileContentToContain(allPages);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExportWithFromDateInTheFuture_shouldReturnBadRequest() {
        UserWithDetails user = createTestUser();
        spaceClient().createPersonalSpace(user);

        // The date is formatted in UTC with an explicit offset, one day ahead of now, so the
        // server receives a from-date that is always in the future.
        String tomorrow =
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.now().plus(1, ChronoUnit.DAYS), ZoneOffset.UTC));

        Response response = triggerExport(tomorrow, "false");
        assertFutureExportFromDate(response);
    }

    @Test
    void triggeringAnExport_shouldExportAllAfcEvents() throws Throwable {
        UserWithDetails user = createTestUser();
        // fromDate is captured before any content is created, so every page-creation event falls
        // after it.
        Instant fromDate = Instant.now();
        Space defaultSpace = spaceClient().createGlobalSpace(user, false);
        int size = 20;
        for (int i = 0; i < size; i++) {
            pageClient().createPageOfType(ContentType.PAGE, defaultSpace, user);
        }

        // This check receives the export timestamp, which selects the analytics CSV written by
        // that export.
        Consumer<Instant> assertion = (timestamp) -> {
            // Export snapshot contains the current instance AFC events, additionally there is 1 extra to represent
            // each space export.
            // Note the only space is the global space the pages were created in
            int expectedSize = size + 1;
            List<CsvRecord> exportedAfcEvents = CsvFileHelper.dumpCsvFile(Product.CONFLUENCE, "analytics", timestamp);
            verifyExportedAfcEvents(expectedSize, fromDate, exportedAfcEvents);
        };

        triggerExportsThenAssert(assertion);
    }

    @Test
    void triggeringAnExportWithFromDate_shouldTruncateFromDate() {
        Instant fromDate = Instant.now();
        // The export is triggered directly with the current instant, and the status it returns is
        // checked against a normalized form of that same instant.
        verifyFromDateNormalized(fromDate, triggerAndWaitForExport(fromDate));
    }

    @Test
    void triggeringAnExportWithOptedOutSpace_shouldExcludeSpaceOptedOut() throws Throwable {
        Instant fromDate = Instant.now();

        // No other jiras, confluence, or any users are expected to be exported at this point as they might interfere with assertions.
        // Each test creates or destroys its own users
        List<Content> expectedPagesToBeExported = new ArrayList<>();
        List<Content> expectedCommentsToBeExported = new ArrayList<>();
        // Five pages per space with two comments each gives ten comments per space, but only the
        // opted-in space's share is expected.
        int pagePerSpace = 5;
        int commentPerPage = 2;

        UserWithDetails user = createTestUser();

        Space optedOutSpace = spaceClient().createGlobalSpace(user, false);
        Space optedInSpace = spaceClient().createGlobalSpace(user, false);

        // Both spaces get identical content; the identity checks below work because the loop
        // iterates over these same Space references.
        for (Space space : new Space[]{optedInSpace, optedOutSpace}) {
            IntStream.range(0, pagePerSpace)
                    .forEach(i -> {
                        Content page = pageClient().createNestedPageOfType(ContentType.PAGE,
                                spaceClient().getHomePageContentForSpace(space), user);
                        if (space == optedInSpace) {
                            expectedPagesToBeExported.add(page);
                        }
                        IntStream.range(0, commentPerPage)
                                .forEach(j -> {
                                    Content comment = commentClient().createComment(user, page,
                                            RandomStringUtils.randomAlphabetic(2500));
                                    if (space == optedInSpace) {
                                        expectedCommentsToBeExported.add(comment);
                                    }
                                });
                    });
        }
        // The opt-out request is retried until its success check passes, so the space is excluded
        // before the export is triggered.
        AsyncTestUtils.waitPatientlyForAssertions(() -> {
            addOptOutEntitiesAndVerifySuccess("space",
                    Collections.singletonList(optedOutSpace.getKey()));
        });

        Consumer<Instant> assertion = (timestamp) -> {
            List<UserWithDetails> expectedUsersToExport = userClient().getAllUsers();
            // Counts cover only the opted-in space: one space, 5 pages (6 page rows with the home
            // page) and 5 × 2 = 10 comments.
            assertExportStatus(expectedUsersToExport.size(), 1, pagePerSpace, pagePerSpace * commentPerPage);

            spaceClient()
                    .assertExportedFileContentToContain(Collections.singletonList(Pair.of(optedInSpace,
                            SpaceStatus.CURRENT)));
            pageClient().assertExportedFileContentToContain(expectedPagesToBeExported);
            commentClient().assertExportedFileContentToContain(expectedCommentsToBeExported);

            // AFC events will be 1 for each comment, 1 for each page and 1 for the space
            int expectedAfcSize = pagePerSpace * commentPerPage + pagePerSpace + 1;
            List<CsvRecord> exportedAfcEvents = CsvFileHelper.dumpCsvFile(Product.CONFLUENCE, "analytics", timestamp);

            verifyExportedAfcEvents(expectedAfcSize, fromDate, exportedAfcEvents);
        };

        triggerExportsThenAssert(assertion);

        // The opt-out is removed after the export checks so that later tests see this space as
        // included again.
        deleteOptOutEntitiesAndVerifySuccess("space",
                Collections.singletonList(optedOutSpace.getKey()));
    }

    /**
     * Reads the four Confluence CSV dumps and asserts each row count; noPages must not include
     * home pages, since one per space is added here.
     */
    private void assertExportStatus(int noUsers, int noSpaces, int noPages, int noComments) {
        List<CsvRecord> exportedSpaces = CsvFileHelper.dumpCsvFile(Product.CONFLUENCE, "spaces");
        List<CsvRecord> exportedPages = CsvFileHelper.dumpCsvFile(Product.CONFLUENCE, "pages");
        List<CsvRecord> exportedComments = CsvFileHelper.dumpCsvFile(Product.CONFLUENCE, "comments");
        List<CsvRecord> exportedUsers = CsvFileHelper.dumpCsvFile(Product.CONFLUENCE, "users");
        Assertions.assertEquals(noSpaces, exportedSpaces.size());
        // For example, two spaces and six created pages require 8 rows.
        Assertions.assertEquals(noPages + noSpaces,
                exportedPages.size()); // also consider that a home page is created by default when a space is created
        Assertions.assertEquals(noComments, exportedComments.size());
        Assertions.assertEquals(noUsers, exportedUsers.size());
    }
}
