/*
 * Checks that PullRequestsAsserter accepts an exported pull request row with zero task counts when
 * the REST pull request has no task data. The JSON is parsed into a map with Jackson, the CSV text
 * is read back through CsvFileHelper, and both go to doPullRequestsCsvAssertion.
 */
package unit.com.atlassian.business.insights.bitbucket.rest.asserters;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.com.tormevex.business.insights.bitbucket.rest.asserters.PullRequestsAsserter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PullRequestsAsserterTest {

    /**
     * The properties object is empty and reviewers and participants are empty lists, which is the
     * case under test; createdDate and updatedDate are epoch milliseconds whose UTC form is the
     * created_date and updated_date cells of the CSV.
     */
    private static final String PULL_REQUEST_WITHOUT_TASKS = "{\"id\": 1, \"version\": 0, \"title\": \"Title\","
            + " \"description\": \"Description\", \"state\": \"OPEN\","
            + " \"createdDate\": 1767225600000, \"updatedDate\": 1767225600000,"
            + " \"fromRef\": {\"displayId\": \"feature\", \"latestCommit\": \"abc\", \"repository\": {\"id\": 2}},"
            + " \"toRef\": {\"displayId\": \"master\", \"latestCommit\": \"def\", \"repository\": {\"id\": 1}},"
            + " \"author\": {\"user\": {\"id\": 3}}, \"reviewers\": [], \"participants\": [], \"properties\": {},"
            + " \"links\": {\"self\": [{\"href\": \"http://localhost/pull-requests/1\"}]}}";

    @Test
    void doPullRequestsCsvAssertion_expectsZeroResolvedTasks_whenThePullRequestHasNone() throws IOException {
        Map<String, Object> pullRequest =
                new ObjectMapper().readValue(PULL_REQUEST_WITHOUT_TASKS, new TypeReference<Map<String, Object>>() {});
        // One header of 25 columns and one data row: closed_date and time_to_merge are empty for
        // this OPEN pull request, instance_url comes from Product.BITBUCKET so it tracks the
        // configured base URL, and all six counts are 0.
        String csv = "pull_request_id,scoped_id,instance_url,url,title,description,author_id,created_date,"
                + "updated_date,closed_date,from_branch_name,from_commit_hash,from_repository_id,to_branch_name,"
                + "to_commit_hash,to_repository_id,version,state,participant_count,reviewer_count,approvals_count,"
                + "comments_count,tasks_count,resolved_tasks_count,time_to_merge\n"
                + "1-1,1," + Product.BITBUCKET.getBaseUrl() + ",http://localhost/pull-requests/1,Title,Description,3,"
                + "2026-01-01T00:00:00Z,2026-01-01T00:00:00Z,,feature,abc,2,master,def,1,0,OPEN,0,0,0,0,0,0,\n";
        List<CsvRecord> exported =
                CsvFileHelper.dumpCsvFile(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));

        // The test makes no assertion of its own, so it passes only if this call returns without
        // throwing.
        PullRequestsAsserter.doPullRequestsCsvAssertion(exported, List.of(pullRequest));
    }
}
