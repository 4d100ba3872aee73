package helpers;

import com.atlassian.business.insights.jira.extract.history.api.IssueHistoryDetails;
import com.atlassian.business.insights.utils.CommonAssertions;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Matches exported issue history against the change log of Jira's REST API.
 */
public final class HistoricalHelper {

    private HistoricalHelper() {
    }

    public static boolean changelogIdMatches(IssueHistoryDetails details, long changelogId) {
        return details.getChangelogId().map(id -> id == changelogId).orElse(false);
    }

    public static boolean authorMatches(IssueHistoryDetails details, String authorKey) {
        return Objects.equals(details.getAuthorKey().orElse(null), authorKey);
    }

    /**
     * Whether the exported change date is the Jira REST date, to the second as exported.
     */
    public static boolean createdDateMatches(IssueHistoryDetails details, String created) {
        return details.getCreatedDate()
                .map(date -> date.truncatedTo(ChronoUnit.SECONDS).equals(toInstant(created).truncatedTo(ChronoUnit.SECONDS)))
                .orElse(false);
    }

    /**
     * Parses a Jira REST date-time, whose offset has no colon.
     */
    public static Instant toInstant(String jiraRestDate) {
        return ZonedDateTime.parse(jiraRestDate, CommonAssertions.JIRA_REST_DATE_FORMAT).toInstant();
    }

    /**
     * The failure for a value that should have been there.
     */
    public static Supplier<IllegalStateException> expectedNonNull() {
        return () -> new IllegalStateException("expected non-null");
    }
}
