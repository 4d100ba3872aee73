/*
 * Checks a CSV export of repositories against a list of expected repository maps.
 * doRepositoriesCsvAssertion first requires equal counts, then pairs each expected map with the
 * CSV record whose repository_id matches its id. For each pair, buildExpectations works out every
 * expected column value up front and wraps each comparison in an Executable keyed by column name.
 * That map is passed to CommonAssertions.assertAllHeadersAreTested with the record and then run
 * with JUnit's assertAll, which executes every check and reports all failures together.
 * isNotInProjectWithKey is a separate predicate over the same map shape.
 */
package it.com.tormevex.business.insights.bitbucket.rest.asserters;

import static org.assertj.core.api.Assertions.assertThat;

import com.atlassian.business.insights.bitbucket.extract.repository.RepositoryDocument;
import com.atlassian.business.insights.utils.CommonAssertions;
import com.atlassian.business.insights.utils.Product;
import com.atlassian.business.insights.utils.files.CsvRecord;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.function.Executable;

public final class RepositoriesAsserter {

    private RepositoriesAsserter() {
    }

    /**
     * Reads the key from the nested project map; a missing project or key throws
     * NullPointerException rather than returning a result. Returns true when the keys differ, e.g.
     * key "PRJ" checked against "ABC" gives true.
     */
    public static boolean isNotInProjectWithKey(Map<String, Object> repository, String projectKey) {
        Map<?, ?> project = (Map<?, ?>) repository.get("project");
        String actualProjectKey = (String) project.get("key");
        return !actualProjectKey.equals(projectKey);
    }

    public static void doRepositoriesCsvAssertion(List<CsvRecord> exportedRepositories,
            List<Map<String, Object>> expectedRepositories) {

        // The count check must come first because the loop below only looks up expected records,
        // so extra exported records would otherwise go unnoticed.
        assertThat(exportedRepositories.size()).isEqualTo(expectedRepositories.size());

        expectedRepositories.forEach(expectedRepository -> {

            Integer id = (Integer) expectedRepository.get("id");

            // Matching by id rather than position means export order does not matter; if no record
            // matches, the RuntimeException stops the check at this repository, and if several
            // match, only the first is checked.
            CsvRecord exportedRepository = exportedRepositories.stream()
                    .filter(repository -> Objects.equals(id, repository.getInt("repository_id")))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException(
                            String.format("Could not find CSV record with 'repository_id' value '%s'", id)));

            doRepositoryCsvAssertion(exportedRepository, expectedRepository);
        });
    }

    private static void doRepositoryCsvAssertion(CsvRecord exportedRepository, Map<String, Object> expectedRepository) {

        Map<String, Executable> expectations = buildExpectations(exportedRepository, expectedRepository);

        // Called before any expectation runs, with the same map whose keys are the CSV column
        // names.
        CommonAssertions.assertAllHeadersAreTested(exportedRepository, expectations);

        Assertions.assertAll(expectations.values());
    }

    private static Map<String, Executable> buildExpectations(CsvRecord exportedRepository,
            Map<String, Object> expectedRepository) {

        // CSV values are compared as strings, so the numeric id is turned into text, e.g. 42
        // becomes "42".
        String repositoryId = String.valueOf(expectedRepository.get("id"));

        String instanceUrl = Product.BITBUCKET.getBaseUrl();

        Map<?, ?> project = (Map<?, ?>) expectedRepository.get("project");

        String projectKey = (String) project.get("key");

        // E.g. base URL B, project key "PRJ" and slug "my-repo" give B +
        // "/projects/PRJ/repos/my-repo".
        String url = instanceUrl + "/projects/" + projectKey + "/repos/" + expectedRepository.get("slug");

        String repositoryName = (String) expectedRepository.get("name");
        String description = (String) expectedRepository.get("description");
        String hierarchyId = (String) expectedRepository.get("hierarchyId");
        Map<String, Object> origin = (Map<String, Object>) expectedRepository.get("origin");
        // A fork is expected as originProjectKey/originSlug, e.g. "ABC/src"; with no origin the
        // expected value is the empty string.
        String originRepository = origin == null ? "" : ((Map<?, ?>) origin.get("project")).get("key") + "/" + origin.get(
                "slug");

        String projectName = (String) project.get("name");

        // The expected type is whatever this RepositoryDocument helper returns for the raw project
        // type, not the raw value itself.
        String projectType = RepositoryDocument.uppercaseFirstLetterThenLowerCase((String) project.get("type"));
        String projectId = String.valueOf(project.get("id"));

        String isForkable = String.valueOf(expectedRepository.get("forkable"));

        // Fork status comes from origin rather than from the map: "ABC/src" gives "true", and an
        // empty origin gives "false".
        String isFork = String.valueOf(!originRepository.equals(""));
        String isPublic = String.valueOf(expectedRepository.get("public"));

        // These four columns are expected to hold fixed values whatever the input map contains.
        String isOffline = String.valueOf(false);

        String isLocal = String.valueOf(true);
        String isArchived = String.valueOf(false);
        String isReadOnly = String.valueOf(false);

        // Each lambda only captures values computed above, and nothing is asserted until assertAll
        // runs them. The keys must be exactly the CSV column names, since the map goes to
        // assertAllHeadersAreTested together with the record.
        return new ImmutableMap.Builder<String, Executable>()
                .put("repository_id",
                        () -> assertThat(exportedRepository.get("repository_id")).isEqualTo(repositoryId))
                .put("instance_url", () -> assertThat(exportedRepository.get("instance_url")).isEqualTo(instanceUrl))
                .put("url", () -> assertThat(exportedRepository.get("url")).isEqualTo(url))
                .put("repository_name",
                        () -> assertThat(exportedRepository.get("repository_name")).isEqualTo(repositoryName))
                .put("description", () -> assertThat(exportedRepository.get("description")).isEqualTo(description))
                .put("hierarchy_id", () -> assertThat(exportedRepository.get("hierarchy_id")).isEqualTo(hierarchyId))
                .put("origin", () -> assertThat(exportedRepository.get("origin")).isEqualTo(originRepository))
                .put("project_id", () -> assertThat(exportedRepository.get("project_id")).isEqualTo(projectId))
                .put("project_key", () -> assertThat(exportedRepository.get("project_key")).isEqualTo(projectKey))
                .put("project_name", () -> assertThat(exportedRepository.get("project_name")).isEqualTo(projectName))
                .put("project_type", () -> assertThat(exportedRepository.get("project_type")).isEqualTo(projectType))
                .put("forkable", () -> assertThat(exportedRepository.get("forkable")).isEqualTo(isForkable))
                .put("fork", () -> assertThat(exportedRepository.get("fork")).isEqualTo(isFork))
                .put("public", () -> assertThat(exportedRepository.get("public")).isEqualTo(isPublic))
                .put("offline", () -> assertThat(exportedRepository.get("offline")).isEqualTo(isOffline))
                .put("local", () -> assertThat(exportedRepository.get("local")).isEqualTo(isLocal))
                .put("archived", () -> assertThat(exportedRepository.get("archived")).isEqualTo(isArchived))
                .put("read_only", () -> assertThat(exportedRepository.get("read_only")).isEqualTo(isReadOnly))
                .build();
    }

}
