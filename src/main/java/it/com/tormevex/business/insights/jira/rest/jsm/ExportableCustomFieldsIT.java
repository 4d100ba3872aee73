/*
 * Creates customer requests in a service-desk project, exports them for each tested schema
 * version, and checks the custom-field CSV. One case leaves the organizations field empty and
 * expects only the request type field. The other creates two organizations, fills the field on
 * every created request and on the project's issue numbered 1, and then expects both fields.
 */
package it.com.tormevex.business.insights.jira.rest.jsm;

import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.OrganizationSetupDataResponse;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import helpers.SimpleCustomField;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

public class ExportableCustomFieldsIT extends JiraIntegrationTestBase {

  /**
   * Used both to create the requests and as the expected value of the request type field, so the
   * two must stay the same.
   */
  private static final String IT_HELP_CUSTOMER_REQUEST_TYPE = "Get IT help";

  @ParameterizedTest(name = "schemaVersion {0}")
  @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
  public void producesCorrectCsvOutput_whenExportingDataWithNoOrganizations(int schemaVersion) {

    // Given a Jira Service Management project
    final ProjectResponse project = jsmResources.createItServiceDeskProject(3);

    // Given eligible reporters and other potential eligible participants exist
    List<UserDTO> allUsers = getAllAssignableUsers();

    // Given some customer requests are created
    String reporter = allUsers.get(0).getUsername();
    // Two requests, so two plus one issues are expected.
    List<CustomerRequestDTO> createdIssuesWithNoOrganizations = jsmResources.createRandomCustomerRequests(reporter,
                                                                                  project,
                                                                                  IT_HELP_CUSTOMER_REQUEST_TYPE,
                                                                                  2);

    // Counts one issue beyond the requests created here; the second test treats that issue as the
    // one numbered 1 in the same project.
    final int expectedIssueCount = createdIssuesWithNoOrganizations.size() + 1;

    // When triggering an export
    triggerExportAndAssertWithRetries(() -> {


      // no organizations field is expected

      final Set<SimpleCustomField> templateCustomFields = ImmutableSet.of(
          new SimpleCustomField("",
            "customer_request_type",
            "Customer Request Type",
            IT_HELP_CUSTOMER_REQUEST_TYPE
      ));

      // Runs inside the retry wrapper, so a failing check is retried against a new export.
      doCsvExportableFieldsAssertions(templateCustomFields, expectedIssueCount, schemaVersion);
    }, schemaVersion);

  }

  @ParameterizedTest(name = "schemaVersion {0}")
  @MethodSource("it.com.tormevex.business.insights.IntegrationTestBase#testedSchemaVersions")
  public void producesCorrectCsvOutput_whenExportingDataWithOrganizations(int schemaVersion) {

    // Given a Jira Service Management project
    final ProjectResponse project = jsmResources.createItServiceDeskProject(3);

    // Given eligible reporters and other potential eligible participants exist
    List<UserDTO> allUsers = getAllAssignableUsers();

    String reporter = allUsers.get(0).getUsername();

    // Every request gets both organizations below, so all rows share one organizations value.
    List<CustomerRequestDTO> createdIssuesWithOrganizations = jsmResources.createRandomCustomerRequests(reporter,
        project, IT_HELP_CUSTOMER_REQUEST_TYPE, 2);

    final List<String> organizationNames = ImmutableList.of("orgA", "orgB");
    // Organizations are tied to this project and its users before any request field is filled.
    final List<OrganizationSetupDataResponse> organizationResponses =
        jsmResources.createOrganizations(organizationNames, project.getProjectId(), allUsers);

    createdIssuesWithOrganizations.forEach(issue -> {
      jsmResources.populateOrganizationField(issue.getIssueKey(), organizationResponses);
    });

    final int expectedIssueCount = createdIssuesWithOrganizations.size() + 1;

    // Takes the project key from a created issue and appends -1; for a key such as ITS-3 this
    // gives ITS-1, the extra issue counted above.
    final String defaultIssueKey = createdIssuesWithOrganizations.get(0).getIssueKey().split("-")[0] + "-1";
    // Without this, the extra issue would have no organizations value, unlike the two requests.
    jsmResources.populateOrganizationField(defaultIssueKey, organizationResponses);

    // When triggering an export
    triggerExportAndAssertWithRetries(() -> {

      // The expected organizations value is a JSON array string listing orgB before orgA, the
      // reverse of organizationNames.
      final Set<SimpleCustomField> templateCustomFields = ImmutableSet.of(
          new SimpleCustomField("",
              "organizations",
              "Organizations",
              "[\"orgB\",\"orgA\"]"),
          new SimpleCustomField("",
              "customer_request_type",
              "Customer Request Type",
              IT_HELP_CUSTOMER_REQUEST_TYPE
          ));

      doCsvExportableFieldsAssertions(templateCustomFields, expectedIssueCount, schemaVersion);

    }, schemaVersion);
  }

}
