package it.com.tormevex.business.insights.jira.rest.issuelinks.util;

import com.atlassian.business.insights.jira.extract.issuelinks.IssueLinkDocument;
import com.atlassian.business.insights.utils.product.jira.core.CoreResources;
import com.google.common.collect.ImmutableList;

import io.restassured.path.json.JsonPath;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;

/**
 * Asserters for export of issue links
 */
public class IssueLinkAsserters {

    /**
     * Assert that all exported links have accurate data by querying Jira for all the links it thinks should be present
     *
     * @param exported issuelinks that have been exported
     */
    public static void assertExportedIssueLinksHaveAccurateData(List<IssueLinkDocument> exported) {
        assertExportedIssueLinksHaveAccurateData(exported, Collections.emptyList());
    }

    /**
     * Assert that all exported links have accurate data by querying Jira for all the links it thinks should be present,
     * skipping links whose inward issue is opted out
     *
     * @param exported         issuelinks that have been exported
     * @param optedOutIssueIds ids of inward issues whose links are not expected in the export
     */
    public static void assertExportedIssueLinksHaveAccurateData(List<IssueLinkDocument> exported,
                                                                List<Long> optedOutIssueIds) {


        Set<Long> linkIds = exported.stream()
                                    .map(IssueLinkDocument::getLinkId)
                                    .collect(Collectors.toSet());

        List<IssueLinkDocument> expected = linkIds.stream()
                                                  .map(CoreResources::getIssueLinkInfo)
                                                  .map(IssueLinkAsserters::responseToIssueLinks)
                                                  .flatMap(Collection::stream)
                                                  .filter(issueLinkDocument ->
                                                                  //do not assert opt out links
                                                                  !optedOutIssueIds.contains(issueLinkDocument.getInwardIssueId()))
                                                  .collect(Collectors.toList());

        Assertions.assertThat(exported).containsExactlyInAnyOrderElementsOf(expected);
    }

    /**
     * Converts the response from Jira to a list of Entity.
     * <p>
     * The reason why we map a link into 2 entity is because the way we
     * calculate the inward/outward links is via the document itself, so
     * a link between 1 and 5 will be represented as 1-out->5 and 5-in->1
     * <p>
     * So to give the aggregator every scenario we must give 2 entity.
     *
     * @param response response from Jira that represents a link between 2 issues
     * @return the representation of a link between 2 issues in the insights document format
     */
    private static List<IssueLinkDocument> responseToIssueLinks(JsonPath response) {
        long srcId = response.getLong("inwardIssue.id");
        long destId = response.getLong("outwardIssue.id");
        long linkTypeId = response.getLong("type.id");
        String outwardType = response.getString("type.outward");
        String inwardType = response.getString("type.inward");
        long linkId = response.getLong("id");

        return ImmutableList.of(
                new IssueLinkDocument(srcId, destId, linkTypeId, outwardType, linkId),
                new IssueLinkDocument(destId, srcId, linkTypeId, inwardType, linkId)
        ).asList();
    }
}
