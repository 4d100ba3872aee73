/*
 * Integration tests that build Jira Service Management projects and canned responses through REST,
 * run a Jira data export and compare the exported canned_responses CSV with the state read back
 * from REST. Each test first creates, uses, edits or deletes data, then wraps the CSV parsing and
 * expected-value building in an Executable that it hands to triggerExportAndAssertWithRetries with
 * schema version 2. The canned response export feature is switched on before every test and off
 * after it. The tests cover several projects, usage counts, the last updater, deleted users and
 * projects opted out of export.
 */
package it.com.tormevex.business.insights.jira.rest.jsm.cannedresponse;

import static com.atlassian.business.insights.utils.files.CsvFileHelper.dumpCsvFile;
import static it.com.tormevex.business.insights.jira.rest.jsm.cannedresponse.CannedResponseAsserter.assertExportedCannedResponses;
import static it.com.tormevex.business.insights.jira.rest.jsm.cannedresponse.CannedResponseAsserter.restResponseToEnrichedCannedResponseDocument;
import static org.assertj.core.api.Assertions.assertThat;

import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.product.jira.jsm.cannedresponses.EnrichedCannedResponseDocument;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CannedResponseRestResponse;
import com.google.common.collect.ImmutableList;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class CannedResponseExportToCsvIT extends JiraIntegrationTestBase {

  /**
   * Minimum export schema version passed to every export trigger in this class, so all five tests
   * check the same CSV layout.
   */
  private static final int MIN_SUPPORTED_SCHEMA_VERSION = 2;

  @BeforeEach
  void cannedResponseFeatureFlagOn() {
    // Runs before each test, so no test needs to enable the export itself; the AfterEach method
    // below turns it off again.
    enableJsmCannedResponseExportFeature();
  }

  @AfterEach
  void cannedResponseFeatureFlagOff() {
    disableJsmCannedResponseExportFeature();
  }

  @Test
  void cannedResponsesAreExportedAccurately_whenUsedInMultipleProjects() {
    final String project1UserPrefix = "jsmProject1User";
    final String project2UserPrefix = "jsmProject2User";
    // The two projects use different user prefixes, so each reporter below is looked up by a name
    // known to belong to its project, such as "jsmProject1User0".
    final ProjectResponse project1 = jsmResources.createItServiceDeskProject(1, project1UserPrefix, true);
    final ProjectResponse project2 = jsmResources.createItServiceDeskProject(2, project2UserPrefix, false);

    // canned responses in the same project
    final String reporterProject1 = getSpecificAssignableUser(project1UserPrefix + "0").getUsername();
    // - project1CannedResponse0
    final String project1CannedResponseTitle = "project1CannedResponseTitle";
    final CannedResponseRestResponse cannedResponse1 = jsmResources.createCannedResponse(reporterProject1, project1.getProjectKey(),
        project1CannedResponseTitle);
    // - usage projectCannedResponse
    jsmResources.useCannedResponse(cannedResponse1.getId(), project1.getProjectKey());
    // Second use of the same response, so cannedResponse1 has two recorded uses while
    // cannedResponse2 below has one.
    jsmResources.useCannedResponse(cannedResponse1.getId(), project1.getProjectKey());

    // canned responses in different project
    final String reporterProject2 = getSpecificAssignableUser(project2UserPrefix + "0").getUsername();
    // - project2CannedResponse0
    final String project2CannedResponseTitle = "project2CannedResponseTitle";
    final CannedResponseRestResponse cannedResponse2 = jsmResources.createCannedResponse(reporterProject2, project2.getProjectKey(),
        project2CannedResponseTitle);
    // - usage projectCannedResponse
    jsmResources.useCannedResponse(cannedResponse2.getId(), project2.getProjectKey());
    // - creating more canned responses in secondUser/project2
    final String reporter2Project2 = getSpecificAssignableUser(project2UserPrefix + "1").getUsername();
    // - project2CannedResponse1
    final String project2CannedResponseTitle2 = "project2CannedResponseTitle2";
    // This third response is never used, so the expected set mixes used and unused responses
    // across both projects.
    jsmResources.createCannedResponse(reporter2Project2, project2.getProjectKey(),
        project2CannedResponseTitle2);

    // The CSV reading and the expected-list building live inside the Executable rather than
    // running here, so the base-class helper decides when, and how often, the comparison runs
    // against the export.
    final Executable assertion = () -> {
      // dumpCsvFile is called inside the lambda, so every run of the assertion reads the file the
      // latest export wrote rather than a copy taken earlier.
      final List<EnrichedCannedResponseDocument> exportedCannedResponses = dumpCsvFile(Product.JIRA, "canned_responses")
          .stream()
          .map(CannedResponseAsserter::csvRecordToEnrichedCannedResponseDocument)
          .collect(Collectors.toList());

      // Expected documents are built from a fresh REST query at assertion time, so they reflect
      // every use and creation made above.
      final List<EnrichedCannedResponseDocument> project1CannedResponses = getCannedResponsesForProject(project1);
      final List<EnrichedCannedResponseDocument> project2CannedResponses = getCannedResponsesForProject(project2);
      // ListUtils.union concatenates the two lists in order and keeps duplicates, giving the three
      // responses expected across both projects.
      final List<EnrichedCannedResponseDocument> allExpectedCannedResponses = ListUtils.union(project1CannedResponses, project2CannedResponses);

      assertExportedCannedResponses(exportedCannedResponses, allExpectedCannedResponses);
    };
    // Triggers the export and runs the assertion through the base-class helper, passing the schema
    // version from the constant.
    triggerExportAndAssertWithRetries(assertion, MIN_SUPPORTED_SCHEMA_VERSION);
  }

  @Test
  void usageCountIsAccurate_whenCannedResponseIsUsedMultipleTimes() {
    // A fresh project with one canned response, so the export is expected to hold a single row.
    final ProjectResponse project = jsmResources.createItServiceDeskProject(1);

    final String username = getAllAssignableNonAdminUsers().get(0).getUsername();

    // Create one canned response
    CannedResponseRestResponse cannedResponse = jsmResources.createCannedResponse(username, project.getProjectKey(),
        "Random Canned Response Title");

    // Use canned response 3 times
    jsmResources.useCannedResponse(cannedResponse.getId(), project.getProjectKey());
    jsmResources.useCannedResponse(cannedResponse.getId(), project.getProjectKey());
    // Third use; the exported usage count is expected to equal exactly 3, one per call.
    jsmResources.useCannedResponse(cannedResponse.getId(), project.getProjectKey());

    final Executable assertion = () -> {
      final List<EnrichedCannedResponseDocument> exportedCannedResponses = dumpCsvFile(Product.JIRA, "canned_responses")
          .stream()
          .map(CannedResponseAsserter::csvRecordToEnrichedCannedResponseDocument)
          .collect(Collectors.toList());

      final List<EnrichedCannedResponseDocument> expectedCannedResponses = jsmResources.getAllCannedResponsesForProject(project.getProjectKey())
          .stream()
          .map(cannedResponseRestResponse -> restResponseToEnrichedCannedResponseDocument(cannedResponseRestResponse, project, getAllAssignableUsers()))
          .collect(Collectors.toList());

      assertExportedCannedResponses(exportedCannedResponses, expectedCannedResponses);
      // The size check is stricter than the comparison above: any extra canned response in the
      // CSV, even from another project, fails this test.
      assertThat(exportedCannedResponses.size()).isEqualTo(1);
      // The comparison is against the Long 3L, since getUsageCount is checked against a long
      // value.
      assertThat(exportedCannedResponses.get(0).getUsageCount()).isEqualTo(3L);
    };
    triggerExportAndAssertWithRetries(assertion, MIN_SUPPORTED_SCHEMA_VERSION);
  }

  @Test
  void updatedUserIdIsChanged_whenCannedResponseIsModified() {
    final ProjectResponse project = jsmResources.createItServiceDeskProject(2);
    // Two different non-admin users are needed so that the update is made by someone other than
    // the creator.
    final String user1 = getAllAssignableNonAdminUsers().get(0).getUsername();
    final String user2 = getAllAssignableNonAdminUsers().get(1).getUsername();

    // Create one canned response
    CannedResponseRestResponse cannedResponse = jsmResources.createCannedResponse(user1, project.getProjectKey(),
        "Random Canned Response Title");

    // Update canned response
    jsmResources.updateCannedResponse(user2, cannedResponse.getId(), project.getProjectKey(),
        "New title");

    final Executable assertion = () -> {
      final List<EnrichedCannedResponseDocument> exportedCannedResponses = dumpCsvFile(Product.JIRA, "canned_responses")
          .stream()
          .map(CannedResponseAsserter::csvRecordToEnrichedCannedResponseDocument)
          .collect(Collectors.toList());

      final List<EnrichedCannedResponseDocument> expectedCannedResponses = jsmResources.getAllCannedResponsesForProject(project.getProjectKey())
          .stream()
          .map(cannedResponseRestResponse -> restResponseToEnrichedCannedResponseDocument(cannedResponseRestResponse, project, getAllAssignableUsers()))
          .collect(Collectors.toList());

      assertExportedCannedResponses(exportedCannedResponses, expectedCannedResponses);
    };
    triggerExportAndAssertWithRetries(assertion, MIN_SUPPORTED_SCHEMA_VERSION);
  }

  @Test
  void userFieldIsEmpty_whenUserIsDeletedAfterCreatingOrUpdatingCannedResponse() {
    // Same setup as the previous test: user1 creates the response and user2 updates it, then user2
    // is removed.
    final ProjectResponse project = jsmResources.createItServiceDeskProject(2);
    final String user1 = getAllAssignableNonAdminUsers().get(0).getUsername();
    final String user2 = getAllAssignableNonAdminUsers().get(1).getUsername();

    // Create one canned response
    CannedResponseRestResponse cannedResponse = jsmResources.createCannedResponse(user1, project.getProjectKey(),
        "Random Canned Response Title");

    // Update canned response
    jsmResources.updateCannedResponse(user2, cannedResponse.getId(), project.getProjectKey(),
        "New title");

    // delete user
    deleteOrArchiveUser(user2);

    final Executable assertion = () -> {
      final List<EnrichedCannedResponseDocument> exportedCannedResponses = dumpCsvFile(Product.JIRA, "canned_responses")
          .stream()
          .map(CannedResponseAsserter::csvRecordToEnrichedCannedResponseDocument)
          .collect(Collectors.toList());

      // Only one row is expected, because this project has the single response created above.
      assertThat(exportedCannedResponses.size()).isEqualTo(1);
      // Only the last-updater id is checked; after the user is removed it must be exported as
      // null, not as the old id.
      assertThat(exportedCannedResponses.get(0).getLastUpdaterUserId()).isNull();
    };
    triggerExportAndAssertWithRetries(assertion, MIN_SUPPORTED_SCHEMA_VERSION);
  }

  @Test
  void shouldNotExportCannedResponsesInOptedOutJsmProjects_whenServiceDeskIsOptedOut() {
    final String project1UserPrefix = "jsmProject1User";
    final String project2UserPrefix = "jsmProject2User";
    final ProjectResponse activeProject = jsmResources.createItServiceDeskProject(1, project1UserPrefix, true);
    // Both projects are built the same way apart from the user prefix, so the only difference the
    // export should see is the opt-out added below.
    final ProjectResponse optedOutProject = jsmResources.createItServiceDeskProject(1, project2UserPrefix, false);

    // canned responses in the same project
    final String reporterProject1 = getSpecificAssignableUser(project1UserPrefix + "0").getUsername();
    // - project1CannedResponse0
    final String project1CannedResponseTitle = "project1CannedResponseTitle";
    final CannedResponseRestResponse cannedResponse1 = jsmResources.createCannedResponse(reporterProject1, activeProject.getProjectKey(),
        project1CannedResponseTitle);
    // - usage projectCannedResponse
    jsmResources.useCannedResponse(cannedResponse1.getId(), activeProject.getProjectKey());

    // canned responses in different project
    final String reporterProject2 = getSpecificAssignableUser(project2UserPrefix + "0").getUsername();
    // - project2CannedResponse0
    final String project2CannedResponseTitle = "project2CannedResponseTitle";
    // This response and its use belong to the project that is opted out, so neither may appear in
    // the CSV.
    final CannedResponseRestResponse cannedResponse2 = jsmResources.createCannedResponse(reporterProject2, optedOutProject.getProjectKey(),
        project2CannedResponseTitle);
    // - usage projectCannedResponse
    jsmResources.useCannedResponse(cannedResponse2.getId(), optedOutProject.getProjectKey());

    final Executable assertion = () -> {
      final List<EnrichedCannedResponseDocument> exportedCannedResponses = dumpCsvFile(Product.JIRA, "canned_responses")
          .stream()
          .map(CannedResponseAsserter::csvRecordToEnrichedCannedResponseDocument)
          .collect(Collectors.toList());

      // Only the active project's responses are expected; if the opted-out response were exported,
      // the comparison against this list would fail.
      final List<EnrichedCannedResponseDocument> activeProjectCannedResponses = getCannedResponsesForProject(activeProject);

      assertExportedCannedResponses(exportedCannedResponses, activeProjectCannedResponses);
    };

    // The opt-out is registered before the export is triggered, so the exporter already sees the
    // project as excluded when it runs.
    addOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(optedOutProject.getProjectKey()));
    triggerExportAndAssertWithRetries(assertion, MIN_SUPPORTED_SCHEMA_VERSION);
    // Removes the opt-out after the assertion, so the project exclusion does not carry over into
    // later tests.
    deleteOptOutEntitiesAndVerifySuccess("project", ImmutableList.of(optedOutProject.getProjectKey()));
  }

  /**
   * Turns every canned response that REST returns for one project into the document form the CSV
   * rows are parsed into, so the two can be compared field by field.
   */
  private List<EnrichedCannedResponseDocument> getCannedResponsesForProject(final ProjectResponse projectResponse) {
    // getAllAssignableUsers is called again inside the mapping for each response, so user lookups
    // reflect the users present at assertion time, including any that were deleted.
    return jsmResources.getAllCannedResponsesForProject(projectResponse.getProjectKey())
                       .stream()
                       .map(cannedResponseRestResponseFromSearch -> restResponseToEnrichedCannedResponseDocument(
                           cannedResponseRestResponseFromSearch,
                           projectResponse,
                           getAllAssignableUsers()
                       ))
                       .collect(Collectors.toList());
  }

}
