/*
 * Builds canned-response documents of one shape from two sources so tests can compare an export
 * with what JSM's REST API reports. One source is a CSV export record; the other is a REST search
 * result, its project and a user list. assertExportedCannedResponses then compares the two lists.
 * The REST path takes the instance URL from the Jira base URL, formats the last-updated time at
 * whole-second precision and turns user names into numeric user ids.
 */
package it.com.tormevex.business.insights.jira.rest.jsm.cannedresponse;

import static com.atlassian.business.insights.jira.attribute.CannedResponseAttributes.CREATOR_USER_ID;
import static com.atlassian.business.insights.jira.attribute.CannedResponseAttributes.ID;
import static com.atlassian.business.insights.jira.attribute.CannedResponseAttributes.LAST_UPDATED_DATE;
import static com.atlassian.business.insights.jira.attribute.CannedResponseAttributes.LAST_UPDATER_USER_ID;
import static com.atlassian.business.insights.jira.attribute.CannedResponseAttributes.TITLE;
import static com.atlassian.business.insights.jira.attribute.CannedResponseAttributes.USAGE_COUNT;
import static com.atlassian.business.insights.jira.attribute.SharedAttributes.INSTANCE_URL;
import static com.atlassian.business.insights.jira.attribute.SharedAttributes.PROJECT_KEY;
import static com.atlassian.business.insights.jira.attribute.SharedAttributes.SERVICE_DESK_ID;
import static helpers.DateTimeUtil.format;
import static it.util.CsvStringUtils.blankToNullLong;
import static it.util.CsvStringUtils.blankToNullString;
import static java.time.Instant.ofEpochMilli;
import static org.assertj.core.api.Assertions.assertThat;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.jsm.cannedresponses.CannedResponseRestResponseFromSearch;
import com.atlassian.business.insights.utils.product.jira.jsm.cannedresponses.EnrichedCannedResponseDocument;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;

import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.annotation.Nullable;

public final class CannedResponseAsserter {

  private CannedResponseAsserter() {
  }

  public static void assertExportedCannedResponses(
      final List<EnrichedCannedResponseDocument> exportedCannedResponses,
      final List<EnrichedCannedResponseDocument> expectedCannedResponses) {
    // Passes only when both lists hold equal documents with equal counts, in any order, so a
    // duplicate on one side alone fails; equality comes from EnrichedCannedResponseDocument.
    assertThat(exportedCannedResponses).containsExactlyInAnyOrderElementsOf(expectedCannedResponses);
  }

  /**
   * Arguments follow the document constructor's order; the last-updated date stays as the raw CSV
   * string, so it matches only if the REST side formats it the same way.
   */
  public static EnrichedCannedResponseDocument csvRecordToEnrichedCannedResponseDocument(final CsvRecord cannedResponseCsvRecord) {
    return new EnrichedCannedResponseDocument(
        cannedResponseCsvRecord.getInt(SERVICE_DESK_ID.getExportName()),
        blankToNullString(cannedResponseCsvRecord.get(INSTANCE_URL.getExportName())),
        cannedResponseCsvRecord.get(PROJECT_KEY.getExportName()),
        cannedResponseCsvRecord.getLong(ID.getExportName()),
        cannedResponseCsvRecord.get(TITLE.getExportName()),
        cannedResponseCsvRecord.getLong(USAGE_COUNT.getExportName()),
        cannedResponseCsvRecord.get(LAST_UPDATED_DATE.getExportName()),
        blankToNullLong(cannedResponseCsvRecord.get(CREATOR_USER_ID.getExportName())),
        blankToNullLong(cannedResponseCsvRecord.get(LAST_UPDATER_USER_ID.getExportName()))
    );
  }

  public static EnrichedCannedResponseDocument restResponseToEnrichedCannedResponseDocument(
      final CannedResponseRestResponseFromSearch cannedResponseRestResponse,
      final ProjectResponse projectResponse,
      final List<UserDTO> users) {
    // Service desk id is narrowed to int to match the CSV side, which reads it with getInt.
    return new EnrichedCannedResponseDocument(
        projectResponse.getServiceDeskId().intValue(),
        Product.JIRA.getBaseUrl(),
        projectResponse.getProjectKey(),
        cannedResponseRestResponse.getId(),
        cannedResponseRestResponse.getTitle(),
        cannedResponseRestResponse.getTotalUsageCount(),
        format(ofEpochMilli(cannedResponseRestResponse.getLastUpdatedDate()).truncatedTo(ChronoUnit.SECONDS)),
        userNameToUserId(cannedResponseRestResponse.getCreatedUser(), users),
        userNameToUserId(cannedResponseRestResponse.getLastUpdatedUser(), users)
    );
  }

  /**
   * Returns null for a null name or when no user matches; the match uses case-sensitive equals,
   * and if several users share the name any one of their ids may come back.
   */
  @Nullable
  private static Long userNameToUserId(final String userName, final List<UserDTO> users) {
    if (userName == null) {
      return null;
    }
    return users.stream()
                .filter(userDTO -> userDTO.getUsername().equals(userName))
                .findAny().map(UserDTO::getId)
                .orElse(null);
  }

}
