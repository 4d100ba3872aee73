/*
 * Sets up two service-desk requests with approvers, decides one approval by accepting and the
 * other by rejecting, then checks the exported approvals CSV. The test builds the expected
 * approval documents from the live approval responses and the user ids, so names, ids and created
 * dates come from the same data the export reads. The approval export feature is switched on
 * inside the test and switched off again after all tests in the class.
 */
package it.com.tormevex.business.insights.jira.rest.jsm;

import com.atlassian.business.insights.jira.extract.customfields.jsm.entity.ApprovalDocument;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvFileHelper;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.atlassian.business.insights.utils.product.jira.jsm.approvals.ApprovalResponse;
import com.atlassian.jira.testkit.beans.UserDTO;
import com.atlassian.servicedesk.api.approval.ApprovalDecisionType;
import com.atlassian.servicedesk.internal.api.visiblefortesting.response.ProjectResponse;
import com.atlassian.servicedesk.test.client.response.CustomerRequestDTO;
import com.google.common.collect.ImmutableList;

import helpers.CsvExpectations;

import it.com.tormevex.business.insights.jira.rest.JiraIntegrationTestBase;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The class-level timeout applies to each test method, so a stalled export fails after five
 * minutes.
 */
@Timeout(value = 5, unit = TimeUnit.MINUTES)
public class ApprovalsExportToCsvIT extends JiraIntegrationTestBase {

    /**
     * Runs once after every test in the class, switching off the feature that the test method
     * enables.
     */
    @AfterAll
    static void afterAll() {
        disableApprovalExportFeature();
    }

    /**
     * Given 2 issues
     * - has been approved
     * - has been rejected
     * <p>
     * When triggering an export
     * Should produce a correct CSV for approvals
     */
    @Test
    void triggeringAnExportWithApprovedTickets_shouldProduceCorrectApprovalCsv() throws Throwable {
        //given the approval export feature is enabled

        enableApprovalExportFeature();

        //given a Jira Service Management project
        final ProjectResponse project = jsmResources.createItServiceDeskProject(4);
        //and a list of approvers
        UserDTO admin = getAllAssignableUsers().stream()
                                               .filter(x -> x.getUsername().equals(Product.JIRA.getAdminUser()))
                                               .findFirst()
                                               .get();
        // Indexes 1, 2 and 3 require at least four assignable users; these two approvers never
        // decide, so they only appear as other approvers.
        UserDTO undecidedApprover1 = getAllAssignableUsers().get(1);
        UserDTO undecidedApprover2 = getAllAssignableUsers().get(2);

        //given a customer
        String reporter = getAllAssignableUsers().get(3).getUsername();
        //and issues with approvals
        final CustomerRequestDTO issueToBeApproved = jsmResources.createRequestWithApprovers(reporter,
                project,
                "I want Xbox series X",
                "New mobile device",
                ImmutableList.of(admin.getUsername(), undecidedApprover2.getUsername()));
        // The active approval is fetched after the request exists; its id is what the accept call
        // needs, and its name and created date feed the expected document.
        final ApprovalResponse approval =
                jsmResources.getActiveApproval(issueToBeApproved.getIssueKey());
        // Admin accepts, leaving approver 2 undecided, so the expected row has admin under
        // approvals and approver 2 under other approvers.
        jsmResources.acceptApproval(admin.getUsername(), approval.getId());


        // The second request lists three approvers, so two stay undecided once admin rejects.
        final CustomerRequestDTO issueToBeRejected = jsmResources.createRequestWithApprovers(reporter,
                project,
                "I want a PS5",
                "New mobile device",
                ImmutableList.of(undecidedApprover1.getUsername(),
                        undecidedApprover2.getUsername(),
                        admin.getUsername()));
        // Read before rejecting, like the first approval, so the id used below is the one still
        // open.
        final ApprovalResponse rejection =
                jsmResources.getActiveApproval(issueToBeRejected.getIssueKey());
        // Admin's rejection decides this approval, so the expected row has admin under rejections
        // and approvers 1 and 2 as others.
        jsmResources.rejectApproval(admin.getUsername(), rejection.getId());


        //the expected approval documents

        final ApprovalDocument expectedApproval = ApprovalDocument.builder(issueToBeApproved.getIssueId())
                                                                  .setName(approval.getName())
                                                                  .setDecision(ApprovalDecisionType.APPROVED.toString())
                                                                  .setApprovals(ImmutableList.of((long) admin.getId()))
                                                                  .setOtherApprovers(ImmutableList.of(
                                                                          (long) undecidedApprover2.getId()))
                                                                  .setCreatedDate(
                                                                          Instant.ofEpochMilli(approval.getCreatedDate()))
                                                                  .build();

        // Unlike the first document, this one sets rejections rather than approvals, matching the
        // decision made above.
        final ApprovalDocument expectedApprovalWithRejection =
                ApprovalDocument.builder(issueToBeRejected.getIssueId())
                                .setName(rejection.getName())
                                .setDecision(ApprovalDecisionType.REJECTED.toString())
                                .setRejections(ImmutableList.of((long) admin.getId()))
                                .setOtherApprovers(ImmutableList.of((long) undecidedApprover1.getId(),
                                        (long) undecidedApprover2.getId()))
                                .setCreatedDate(
                                        Instant.ofEpochMilli(rejection.getCreatedDate()))
                                .build();

        //When
        triggerExportsThenAssert(timestamp -> {
            // Then
            List<CsvRecord> exportedApprovals = CsvFileHelper.dumpCsvFile(Product.JIRA, "approvals", timestamp);

            //assert approvals
            CsvExpectations.doApprovalCsvAssertions(exportedApprovals,
                    ImmutableList.of(expectedApproval, expectedApprovalWithRejection));
        }, 2);
    }

}
