/*
 * Checks that pull requests exported to CSV match the pull request maps returned by the Bitbucket
 * REST API. doPullRequestsCsvAssertion first compares the record counts. It then pairs each
 * expected pull request with the CSV record whose from_commit_hash equals the expected source
 * ref's latest commit. For each pair, buildExpectations derives the expected column values from
 * the nested API maps (refs, repository, author, links, properties) and keys one deferred
 * assertion by each CSV header. The remaining helpers only read those maps; no state is shared
 * between calls.
 */
package it.com.tormevex.business.insights.bitbucket.rest.asserters;

import static org.assertj.core.api.Assertions.assertThat;

import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.assertj.core.data.Offset;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class PullRequestsAsserter {

    /**
     * Tolerance used when comparing exported dates with the dates returned by the REST API.
     */
    private static final long timeOffsetInMillis = 10_000L;
    /**
     * The expected description is cut to this many characters, so a longer API description still
     * matches the shortened exported value.
     */
    private static final int MAX_PULL_REQUEST_DESCRIPTION_LENGTH = 2000;

    private PullRequestsAsserter() {
    }

    /**
     * Returns true only when both the source and the target repository lie outside the project; a
     * pull request with either side inside the project gives false.
     */
    public static boolean isNotInProjectWithKey(Map<String, Object> pullRequest, String projectKey) {
        Map<String, Object> fromRef = (Map<String, Object>) getFromBranchRef(pullRequest).get("repository");
        Map<String, Object> toRef = (Map<String, Object>) getToBranchRef(pullRequest).get("repository");
        return RepositoriesAsserter.isNotInProjectWithKey(fromRef, projectKey) && RepositoriesAsserter
                .isNotInProjectWithKey(toRef, projectKey);
    }

    /**
     * Joins the target repository id and the per-repository pull request id with a hyphen, for
     * example repository 12 and pull request 3 give "12-3", the same form buildExpectations
     * expects in the pull_request_id column.
     */
    public static String getGlobalPullRequestId(Map<String, Object> pullRequest) {
        Map<String, Object> toRef = (Map<String, Object>) getToBranchRef(pullRequest).get("repository");
        Integer repositoryId = (Integer) toRef.get("id");
        Integer scopedPullRequestId = (Integer) pullRequest.get("id");
        return repositoryId + "-" + scopedPullRequestId;
    }

    public static void doPullRequestsCsvAssertion(List<CsvRecord> exportedPullRequests,
            List<Map<String, Object>> expectedPullRequests) {

        // The lookup below only proves that each expected pull request has a record, so this size
        // check is what catches extra exported records.
        assertThat(exportedPullRequests.size()).isEqualTo(expectedPullRequests.size());

        expectedPullRequests.forEach(expectedPullRequest -> {

            // Reads the latest commit of the fromRef, which is the key used to find the CSV
            // record; if two pull requests share a source commit, findFirst pairs both with the
            // same record.
            String toBranchCommitHash =
                    (String) ((Map<String, Object>) expectedPullRequest.get("fromRef")).get("latestCommit");

            // A missing record throws immediately and fails the test before any field assertions
            // run for that pull request.
            CsvRecord exportedPullRequest = exportedPullRequests.stream()
                    .filter(pullRequest -> toBranchCommitHash.equals(pullRequest.get("from_commit_hash")))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException(
                            String.format("Could not find CSV record with 'from_commit_hash' value '%s'",
                                    toBranchCommitHash)));

            doPullRequestCsvAssertion(exportedPullRequest, expectedPullRequest);
        });
    }

    private static void doPullRequestCsvAssertion(CsvRecord exportedPullRequest,
            Map<String, Object> expectedPullRequest) {

        Map<String, Executable> expectations = buildExpectations(exportedPullRequest, expectedPullRequest);

        // The header coverage check runs before any values are compared.
        CommonAssertions.assertAllHeadersAreTested(exportedPullRequest, expectations);

        // assertAll runs every column check and reports all failures together instead of stopping
        // at the first mismatch.
        Assertions.assertAll(expectations.values());
    }

    private static Map<String, Executable> buildExpectations(CsvRecord exportedPullRequest,
            Map<String, Object> expectedPullRequest) {

        // CSV cells are strings, so the numeric API id is turned into text before comparison.
        String scopedId = String.valueOf(expectedPullRequest.get("id"));

        String instanceUrl = Product.BITBUCKET.getBaseUrl();
        String url = getPrUrl(expectedPullRequest);
        String title = (String) expectedPullRequest.get("title");
        String state = (String) expectedPullRequest.get("state");
        String version = String.valueOf(expectedPullRequest.get("version"));
        // StringUtils.left returns null for a null description, so a missing API description is
        // compared as null.
        String description =
                StringUtils.left((String) expectedPullRequest.get("description"), MAX_PULL_REQUEST_DESCRIPTION_LENGTH);

        // These are epoch milliseconds; the date columns are compared within the ten-second
        // tolerance rather than exactly.
        Long createdDate = (Long) expectedPullRequest.get("createdDate");
        Long closedDate = (Long) expectedPullRequest.get("closedDate");
        Long updatedDate = (Long) expectedPullRequest.get("updatedDate");

        int participantsCount = ((List) expectedPullRequest.get("participants")).size();

        int reviewersCount = getReviewers(expectedPullRequest).size();
        // Approvals are the reviewers whose approved flag is true, so this count is never more
        // than reviewersCount.
        int approvalsCount = getApprovals(getReviewers(expectedPullRequest)).size();

        Map<?, ?> toBranch = getToBranchRef(expectedPullRequest);
        String toRepositoryId = String.valueOf(((Map<?, ?>) toBranch.get("repository")).get("id"));

        String fromBranchName = (String) getFromBranchRef(expectedPullRequest).get("displayId");
        String fromCommitHash = (String) getFromBranchRef(expectedPullRequest).get("latestCommit");
        // The int cast unboxes the repository id; it is turned back into a string when compared
        // with the CSV cell.
        int fromRepositoryId = (int) ((Map<?, ?>) getFromBranchRef(expectedPullRequest).get("repository")).get("id");

        String timeToMerge = getTimeToMerge(expectedPullRequest, state);

        // Because the left operand is a String, the char '-' is appended as text: "12" + '-' + "3"
        // gives "12-3".
        String id = toRepositoryId + '-' + scopedId;

        // Each key is a CSV header name, and ImmutableMap.Builder throws on a duplicate key at
        // build time. The lambdas only run later inside assertAll.
        return new ImmutableMap.Builder<String, Executable>()
                .put("pull_request_id", () -> assertThat(exportedPullRequest.get("pull_request_id")).isEqualTo(id))
                .put("scoped_id", () -> assertThat(exportedPullRequest.get("scoped_id")).isEqualTo(scopedId))
                .put("instance_url", () -> assertThat(exportedPullRequest.get("instance_url")).isEqualTo(instanceUrl))
                .put("url", () -> assertThat(exportedPullRequest.get("url")).isEqualTo(url))
                .put("title", () -> assertThat(exportedPullRequest.get("title")).isEqualTo(title))
                .put("description", () -> assertThat(exportedPullRequest.get("description")).isEqualTo(description))
                .put("author_id", () -> assertThat(exportedPullRequest.get("author_id")).isEqualTo(getAuthorId(
                        expectedPullRequest)))
                .put("created_date", () -> assertThat(exportedPullRequest.getInstantAsEpochMilli(
                        "created_date")).isCloseTo(createdDate, Offset.offset(timeOffsetInMillis)))
                .put("updated_date", () -> assertThat(exportedPullRequest.getInstantAsEpochMilli(
                        "updated_date")).isCloseTo(updatedDate, Offset.offset(timeOffsetInMillis)))
                .put("closed_date", () -> {
                    // A null or zero closedDate means the pull request is not closed, so the
                    // exported closed_date cell must be blank.
                    if (closedDate != null && closedDate > 0L) {
                        assertThat(exportedPullRequest.getInstantAsEpochMilli("closed_date"))
                                .isCloseTo(closedDate, Offset.offset(timeOffsetInMillis));
                    } else {
                        assertThat(exportedPullRequest.get("closed_date")).isBlank();
                    }
                })
                .put("from_branch_name", () -> assertThat(exportedPullRequest.get("from_branch_name")).isEqualTo(
                        fromBranchName))
                .put("from_commit_hash", () -> assertThat(exportedPullRequest.get("from_commit_hash")).isEqualTo(
                        fromCommitHash))
                .put("from_repository_id", () -> assertThat(exportedPullRequest.get("from_repository_id")).isEqualTo(
                        String.valueOf(fromRepositoryId)))
                .put("to_branch_name", () -> assertThat(exportedPullRequest.get("to_branch_name")).isEqualTo(
                        String.valueOf(toBranch.get("displayId"))))
                .put("to_commit_hash", () -> assertThat(exportedPullRequest.get("to_commit_hash")).isEqualTo(
                        toBranch.get("latestCommit")))
                .put("to_repository_id", () -> assertThat(exportedPullRequest.get("to_repository_id")).isEqualTo(
                        toRepositoryId))
                .put("version", () -> assertThat(exportedPullRequest.get("version")).isEqualTo(version))
                .put("state", () -> assertThat(exportedPullRequest.get("state")).isEqualTo(state))
                .put("participant_count", () -> assertThat(exportedPullRequest.get("participant_count")).isEqualTo(
                        String.valueOf(participantsCount)))
                .put("reviewer_count", () -> assertThat(exportedPullRequest.get("reviewer_count")).isEqualTo(
                        String.valueOf(reviewersCount)))
                .put("approvals_count", () -> assertThat(exportedPullRequest.get("approvals_count")).isEqualTo(
                        String.valueOf(approvalsCount)))
                .put("comments_count", () -> assertThat(exportedPullRequest.get("comments_count")).isEqualTo(
                        String.valueOf(getPropertyValueOrDefaultZero(expectedPullRequest, "commentCount"))))
                .put("tasks_count", () -> assertThat(exportedPullRequest.get("tasks_count")).isEqualTo(
                        String.valueOf(getTotalNumberOfTasks(expectedPullRequest))))
                .put("resolved_tasks_count", () -> assertThat(exportedPullRequest.get("resolved_tasks_count")).isEqualTo(
                        String.valueOf(getPropertyValueOrDefaultZero(expectedPullRequest, "resolvedTaskCount"))))
                .put("time_to_merge", () -> assertThat(exportedPullRequest.get("time_to_merge")).isEqualTo(timeToMerge))
                .build();
    }

    /**
     * Total tasks are open plus resolved, for example 2 open and 3 resolved give 5. A count
     * missing from properties adds 0.
     */
    private static int getTotalNumberOfTasks(Map<String, Object> apiResponse) {

        return getPropertyValueOrDefaultZero(apiResponse, "openTaskCount")
                + getPropertyValueOrDefaultZero(apiResponse, "resolvedTaskCount");
    }

    /**
     * Only MERGED pull requests get a value, computed as updatedDate minus createdDate. For
     * example, created 1000 and updated 61000 give "60000". Any other state expects an empty
     * string.
     */
    private static String getTimeToMerge(Map<String, Object> apiResponse, String state) {
        return "MERGED".equals(state) ?
                String.valueOf((long) apiResponse.get("updatedDate") - (long) apiResponse.get("createdDate")) :
                StringUtils.EMPTY;
    }

    /**
     * The reviewers entry is cast unchecked to a list of maps, so its elements are only
     * type-checked when they are read.
     */
    private static List<Map<String, Object>> getReviewers(Map<String, Object> apiResponse) {
        return (List<Map<String, Object>>) apiResponse.get("reviewers");
    }

    /**
     * Each reviewer's approved value is unboxed to boolean, so every reviewer map needs that key
     * for the filter to run.
     */
    private static List<Map<String, Object>> getApprovals(List<Map<String, Object>> approvers) {
        return approvers.stream()
                .filter(x -> (boolean) x.get("approved"))
                .collect(Collectors.toList());
    }

    /**
     * String.valueOf turns the numeric user id into text to match the CSV cell.
     */
    private static String getAuthorId(Map<String, Object> apiResponse) {
        return String.valueOf(getAuthor(apiResponse).get("id"));
    }

    private static Map<?, ?> getFromBranchRef(Map<String, Object> apiResponse) {
        return (Map<?, ?>) apiResponse.get("fromRef");
    }

    private static Map<?, ?> getToBranchRef(Map<String, Object> apiResponse) {
        return (Map<?, ?>) apiResponse.get("toRef");
    }

    /**
     * The author's id sits one level down, in the user map nested under author.
     */
    private static Map<?, ?> getAuthor(Map<String, Object> apiResponse) {
        return (Map<?, ?>) ((Map<?, ?>) apiResponse.get("author")).get("user");
    }

    /**
     * Uses the href of the first entry in links.self as the pull request's URL.
     */
    private static String getPrUrl(Map<String, Object> pullRequestFromRestAPI) {
        Map<?, ?> links = (Map<?, ?>) pullRequestFromRestAPI.get("links");
        List<?> self = (List<?>) links.get("self");
        return (String) ((Map<?, ?>) self.get(0)).get("href");
    }

    /**
     * Reads a count from the nested properties map, falling back to 0 when the key is absent. The
     * properties map itself must be present, and each stored value must be an Integer for the int
     * cast.
     */
    private static int getPropertyValueOrDefaultZero(Map<String, Object> apiResponse, String property) {
        Map<String, Object> properties = (Map<String, Object>) apiResponse.get("properties");
        if (properties.containsKey(property)) {
            return (int) properties.get(property);
        }
        return 0;
    }
}
