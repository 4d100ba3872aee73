/*
 * Finds a FileSchema for a product, a schema version and a file name by searching a fixed table of
 * Jira dataset objects. The table is built once, when the class initialises. getDatasetsForJira
 * wires the real issue and user schemas into JiraDatasetV1 and JiraDatasetV2, and uses Mockito
 * mocks for the streamers, converters and other collaborators. getFileSchemaForProduct then reads
 * only each dataset's channels and their schemas. Nothing changes after initialisation, so calls
 * need no particular order.
 */
package helpers;

import com.atlassian.business.insights.api.dataset.DataChannel;
import com.atlassian.business.insights.api.dataset.Dataset;
import com.atlassian.business.insights.api.schema.FileSchema;
import com.atlassian.business.insights.api.schema.Schema;
import com.atlassian.business.insights.jira.config.JiraExportConfigKeeper;
import com.atlassian.business.insights.jira.dataset.JiraDatasetV1;
import com.atlassian.business.insights.jira.dataset.JiraDatasetV2;
import com.atlassian.business.insights.jira.extract.customfields.api.JiraApplicationsDetector;
import com.atlassian.business.insights.jira.extract.jsm.JsmDataChannelSupplier;
import com.atlassian.business.insights.jira.extract.serialize.IssueToLogRecordConverter;
import com.atlassian.business.insights.jira.extract.stream.IssueStreamer;
import com.atlassian.business.insights.jira.extract.user.UserStreamer;
import com.atlassian.business.insights.jira.extract.user.UserToLogRecordConverter;
import com.atlassian.business.insights.jira.schema.ApprovalSchemaV1;
import com.atlassian.business.insights.jira.schema.IssueHistoryFileSchemaV1;
import com.atlassian.business.insights.jira.schema.IssueLinksFileSchemaV1;
import com.atlassian.business.insights.jira.schema.IssueSchemaV1;
import com.atlassian.business.insights.jira.schema.IssueSchemaV2;
import com.atlassian.business.insights.jira.schema.SlaSchemaV1;
import com.atlassian.business.insights.jira.schema.UserSchemaV2;
import com.atlassian.business.insights.utils.Product;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import static com.atlassian.business.insights.utils.Product.JIRA;
import static org.mockito.Mockito.mock;

public class SchemaProvider {

    /**
     * The table is keyed first by product, then by schema version, and holds only JIRA, with
     * versions 1 and 2. It is filled during static initialisation, so an exception inside
     * getDatasetsForJira surfaces as a class initialisation error.
     */
    private static final Map<Product, Map<Integer, Dataset>> DATASET_MAP = ImmutableMap.of(
            JIRA, getDatasetsForJira());

    /**
     * Returns the corresponding {@link FileSchema} object for a given {@link Product},
     * schema version & file name.
     */
    public static Optional<FileSchema> getFileSchemaForProduct(@Nonnull final Product product,
                                                               final int schemaVersion,
                                                               @Nonnull final String fileName) {
        // A null product or fileName throws NullPointerException here, before any lookup;
        // schemaVersion is a primitive and needs no check.
        Objects.requireNonNull(product);
        Objects.requireNonNull(fileName);

        // Both levels are checked, so an unknown product or version, such as JIRA with version 3,
        // reaches the empty result instead of reading a missing entry.
        if (DATASET_MAP.containsKey(product)
            && DATASET_MAP.get(product).containsKey(schemaVersion)) {
            final List<DataChannel> channels = DATASET_MAP.get(product).get(schemaVersion).getChannels();
            // Each channel's schema is expanded into its file schemas and null entries are
            // dropped. Only schemas whose file-name prefix equals fileName exactly, case included,
            // are kept; if several match, findAny may return any of them.
            return channels.stream()
                           .map(DataChannel::getSchema)
                           .map(Schema::getFileSchemas)
                           .flatMap(Collection::stream)
                           .filter(Objects::nonNull)
                           .filter(s -> fileName.equals(s.getFileNamePrefix()))
                           .findAny();
        }
        return Optional.empty();
    }

    /**
     * Only the schema objects are real; the detector, streamers, converters, config keeper, JSM
     * channel supplier and the history, approval and links schema parts are mocks.
     */
    private static Map<Integer, Dataset> getDatasetsForJira() {
        final JiraApplicationsDetector jiraApplicationsDetector = mock(JiraApplicationsDetector.class);
        final IssueHistoryFileSchemaV1 issueHistoryFileSchemaV1 = mock(IssueHistoryFileSchemaV1.class);
        final ApprovalSchemaV1 approvalSchemaV1 = mock(ApprovalSchemaV1.class);
        final IssueLinksFileSchemaV1 issueLinksFileSchemaV1 = mock(IssueLinksFileSchemaV1.class);
        final IssueStreamer issueStreamer = mock(IssueStreamer.class);
        final IssueToLogRecordConverter issueToLogRecordConverter = mock(IssueToLogRecordConverter.class);
        final UserStreamer userStreamer = mock(UserStreamer.class);
        final UserToLogRecordConverter userToLogRecordConverter = mock(UserToLogRecordConverter.class);
        final JiraExportConfigKeeper jiraExportConfigKeeper = mock(JiraExportConfigKeeper.class);

        // Each issue schema gets its own SlaSchemaV1, but both share the same detector, history
        // and links mocks; version 2 also takes the approval schema.
        final Schema issueSchemaV1 = new IssueSchemaV1(new SlaSchemaV1(jiraApplicationsDetector),
                                                       issueHistoryFileSchemaV1,
                                                       issueLinksFileSchemaV1);
        final Schema issueSchemaV2 = new IssueSchemaV2(new SlaSchemaV1(jiraApplicationsDetector),
                                                       approvalSchemaV1,
                                                       issueHistoryFileSchemaV1,
                                                       issueLinksFileSchemaV1);
        final Schema userSchemaV2 = new UserSchemaV2();
        final JsmDataChannelSupplier jsmDataChannelSupplier = mock(JsmDataChannelSupplier.class);
        final JiraDatasetV1 datasetV1 = new JiraDatasetV1(issueStreamer,
                                                          issueToLogRecordConverter,
                                                          issueSchemaV1);
        // Version 2 also carries user streaming and the JSM channel supplier; its fourth argument
        // is a supplier that always returns true.
        final JiraDatasetV2 datasetV2 = new JiraDatasetV2(issueStreamer,
                                                          issueToLogRecordConverter,
                                                          issueSchemaV2,
                                                          () -> true,
                                                          userStreamer,
                                                          userToLogRecordConverter,
                                                          userSchemaV2,
                                                          jsmDataChannelSupplier,
                                                          jiraExportConfigKeeper);

        // Keys 1 and 2 are the schemaVersion values that getFileSchemaForProduct accepts.
        return ImmutableMap.<Integer, Dataset>builder().put(1, datasetV1).put(2, datasetV2).build();
    }
}
