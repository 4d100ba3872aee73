/*
 * Integration tests that call the export-path configuration REST endpoint over HTTP and check
 * status codes, JSON error bodies and the files an export writes to disk. Several tests point the
 * export root at a JUnit temp directory with an authenticated PUT, and the after-each hook sends
 * an authenticated DELETE so each test starts from the default location. Tests that trigger a real
 * export compare file counts taken before and after, using a tree walk that counts only regular
 * files over 100 bytes. Other tests check that the config endpoint, the export trigger and the
 * export status all report the same root path, and that unauthenticated or non-admin calls are
 * refused.
 */
package it.com.tormevex.business.insights;

import com.atlassian.business.insights.core.rest.model.ConfigExportPathResponse;
import com.atlassian.business.insights.core.rest.model.ErrorStatusResponse;
import com.atlassian.business.insights.core.rest.model.ProcessStatusResponse;
import com.atlassian.business.insights.utils.files.FileHelper;
import com.atlassian.business.insights.utils.user.User;
import com.atlassian.business.insights.utils.user.UserCreator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.io.TempDir;

import static com.atlassian.business.insights.utils.HttpRequest.unAuthedRequest;
import static it.util.RestResponse.extractSuccessfulProcessStatusResponse;
import static org.apache.commons.io.FileUtils.sizeOf;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.describedAs;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.condition.OS.LINUX;
import static org.junit.jupiter.api.condition.OS.MAC;
import static org.junit.jupiter.api.condition.OS.WINDOWS;

public class ConfigResourceBase extends IntegrationTestBase {

    /**
     * Holds the temp directory used for tests.
     * Usage: {@code <tempDir>/<dataPipelineExportSubPath>} -> {@code tempDir/data-pipeline/export}
     */
    @TempDir
    File rootTempDir;

    /**
     * Removes any custom path set during the test.
     */
    @AfterEach
    void resetInstance() {
        // This runs after every test, including tests that never set a custom path, so DELETE must
        // also return 200 when the default is already in use; if it failed, one test's custom path
        // would carry into the next and distort its file counts.
        authedDeleteConfigExportPathCall()
                .then()
                .assertThat()
                .statusCode(describedAs("200, could not reset export path.", is(Response.Status.OK.getStatusCode())));
    }

    @Test
    public void callingConfigApiAnonymously_shouldReturnUnauthorizedResponse() {
        // All three verbs are sent with no credentials and each must be rejected with 401; the PUT
        // carries no body, so the rejection must come before any body validation.
        unAuthedRequest()
                .when()
                .put(CONFIG_EXPORT_PATH_API_URL)
                .then()
                .assertThat()
                .statusCode(Response.Status.UNAUTHORIZED.getStatusCode());

        unAuthedRequest()
                .when()
                .get(CONFIG_EXPORT_PATH_API_URL)
                .then()
                .assertThat()
                .statusCode(Response.Status.UNAUTHORIZED.getStatusCode());

        unAuthedRequest()
                .when()
                .delete(CONFIG_EXPORT_PATH_API_URL)
                .then()
                .assertThat()
                .statusCode(Response.Status.UNAUTHORIZED.getStatusCode());
    }

    @Test
    public void callingConfigApiNotAsSysAdminUser_shouldReturnForbiddenResponse() {
        // The random user is authenticated, so the expected 403 rather than 401 shows the request
        // passed authentication but was refused on permissions.
        User user = UserCreator.createRandomUser(getProductUnderTest());

        authedPutConfigExportPathCall(user.getUsername(), user.getPassword(), getTempDirectoryPath())
                .then()
                .assertThat()
                .statusCode(Response.Status.FORBIDDEN.getStatusCode());

        authedDeleteConfigExportPathCall(user.getUsername(), user.getPassword())
                .then()
                .assertThat()
                .statusCode(Response.Status.FORBIDDEN.getStatusCode());

        authedGetConfigExportPathCall(user.getUsername(), user.getPassword())
                .then()
                .assertThat()
                .statusCode(Response.Status.FORBIDDEN.getStatusCode());
    }

    @Test
    public void callingGetExportPathApi_shouldReturnDefaultExportPathWhenCustomPathNotSet() {
        // No custom path is set here because the after-each reset has run, so the server must
        // report the product's own export directory with the custom flag false.
        String productSharedHomePath = FileHelper.getExportPathForProduct(getProductUnderTest()).toAbsolutePath().toString();
        io.restassured.response.Response response = authedGetConfigExportPathCall();
        assertConfigExportResponse(response, false, productSharedHomePath);
    }

    @Test
    public void callingGetExportPathApi_shouldReturnCustomExportPathWhenSet() {
        authedPutConfigExportPathCall(getTempDirectoryPath());
        io.restassured.response.Response getResponse = authedGetConfigExportPathCall();

        // The reported root is the temp dir plus data-pipeline/export; for example, a temp dir of
        // /tmp/junit1 is expected as /tmp/junit1/data-pipeline/export.
        assertConfigExportResponse(getResponse, true, rootPath());
    }

    @Test
    public void callingPutCustomExportPathWithJsonBody_shouldMakeExportsUseTheCustomLocation() {
        // The baseline is taken before the PUT so that files already in the directory cannot make
        // the later comparison pass on their own.
        int numberOfFilesInTempDirPreTest = getNumberOfFilesInDir(getTempDirectoryPath());

        io.restassured.response.Response response = authedPutConfigExportPathCall(getTempDirectoryPath());
        // The PUT response already carries the resolved root, so the raw temp path is extended
        // with the same suffix before comparing.
        assertConfigExportResponse(response, true, withFullExportPostfix(getTempDirectoryPath()));

        triggerAndWaitForExport();

        int numberOfFilesExported = getNumberOfFilesInDir(getTempDirectoryPath());
        // Only regular files larger than 100 bytes are counted, so empty or tiny files created by
        // the export do not satisfy this check.
        assertThat(numberOfFilesExported).isGreaterThan(numberOfFilesInTempDirPreTest);
    }

    @Test
    public void settingCustomExportPath_shouldReturnBadRequest_whenPathIsEmpty() {
        // An empty path fails body validation; the first error entry's key and message are
        // compared exactly, so any change to the server's wording breaks this test.
        io.restassured.response.Response response = authedPutConfigExportPathCall("");

        ErrorStatusResponse error = response
                .then()
                .assertThat()
                .statusCode(Response.Status.BAD_REQUEST.getStatusCode())
                    .extract()
                    .as(ErrorStatusResponse.class);

        assertThat(error.getMessage()).isEqualTo("Invalid request body");
        assertThat(error.getStatusCode()).isEqualTo(Response.Status.BAD_REQUEST.getStatusCode());

        assertThat(error.getErrors().get(0).getKey()).isEqualTo("data-pipeline.api.rest.config.request.body.export.path.location.required");
        assertThat(error.getErrors().get(0).getMessage()).isEqualTo("Invalid request, required [path] attribute cannot be empty. To delete a custom path, use the DELETE endpoint.");
    }

    @Test
    @EnabledOnOs(WINDOWS)
    public void settingCustomExportPath_shouldReturnBadRequest_whenGivenPathCannotBeSet_Windows() {
        // This value is rejected as an unusable root directory rather than as empty or relative,
        // so the key differs from the empty-path case; the test runs only on Windows.
        io.restassured.response.Response response = authedPutConfigExportPathCall("zz:/blue\\.txt");

        ErrorStatusResponse error = response
                .then()
                .assertThat()
                .statusCode(Response.Status.BAD_REQUEST.getStatusCode())
                    .extract()
                    .as(ErrorStatusResponse.class);

        assertThat(error.getMessage()).isEqualTo("Invalid request body");
        assertThat(error.getStatusCode()).isEqualTo(Response.Status.BAD_REQUEST.getStatusCode());

        assertThat(error.getErrors().get(0).getKey()).isEqualTo("data-pipeline.api.rest.config.error.invalid.root.directory.path");
        assertThat(error.getErrors().get(0).getMessage()).isEqualTo("Invalid export root directory path or path is not accessible. Please ensure the folder has sufficient write permissions.");
    }

    @Test
    @EnabledOnOs({ LINUX, MAC })
    public void settingCustomExportPath_shouldReturnBadRequest_whenGivenPathCannotBeSet_Linux() {
        // /dev/null is a device file, so a directory beneath it cannot be created, and the server
        // must report the path as inaccessible.
        io.restassured.response.Response response = authedPutConfigExportPathCall("/dev/null/foo");

        ErrorStatusResponse error = response
                .then()
                .assertThat()
                .statusCode(Response.Status.BAD_REQUEST.getStatusCode())
                    .extract()
                    .as(ErrorStatusResponse.class);

        assertThat(error.getMessage()).isEqualTo("Invalid request body");
        assertThat(error.getStatusCode()).isEqualTo(Response.Status.BAD_REQUEST.getStatusCode());

        assertThat(error.getErrors().get(0).getKey()).isEqualTo("data-pipeline.api.rest.config.error.invalid.root.directory.path");
        assertThat(error.getErrors().get(0).getMessage()).isEqualTo("Invalid export root directory path or path is not accessible. Please ensure the folder has sufficient write permissions.");
    }

    @Test
    @EnabledOnOs({ LINUX, MAC })
    public void settingCustomExportPath_shouldReturnBadRequest_whenPathIsNotAbsolute_Linux() {
        // A relative path gets its own error key, separate from the inaccessible-path key, so
        // absoluteness is checked as a distinct rule.
        io.restassured.response.Response response = authedPutConfigExportPathCall("some-relative-dir");

        ErrorStatusResponse error = response
                .then()
                .assertThat()
                .statusCode(Response.Status.BAD_REQUEST.getStatusCode())
                    .extract()
                    .as(ErrorStatusResponse.class);

        assertThat(error.getMessage()).isEqualTo("Invalid request body");
        assertThat(error.getStatusCode()).isEqualTo(Response.Status.BAD_REQUEST.getStatusCode());

        assertThat(error.getErrors().get(0).getKey()).isEqualTo("data-pipeline.api.rest.config.request.body.export.path.should.be.absolute");
        assertThat(error.getErrors().get(0).getMessage()).isEqualTo("Export path cannot be relative. Please ensure the path provided is an absolute path.");
    }

    @Test
    public void deletingCustomExportPath_shouldMakeExportsUseTheSharedHomeLocation() {
        String productSharedHomePath = FileHelper.getExportPathForProduct(getProductUnderTest()).toAbsolutePath().toString();
        // The shared-home count is taken before the PUT and DELETE so that any increase can only
        // come from the export triggered afterwards.
        int numberOfFilesInSharedHomePreTest = getNumberOfFilesInDir(productSharedHomePath);

        authedPutConfigExportPathCall(getTempDirectoryPath());
        // After PUT then DELETE the default is back in force, so the export must add nothing to
        // the temp dir (zero files) and must add files under the product's export path.
        authedDeleteConfigExportPathCall();

        triggerAndWaitForExport();

        int filesWithinTempDir = getNumberOfFilesInDir(getTempDirectoryPath());
        assertThat(filesWithinTempDir).isZero();
        int numberOfFilesInSharedHomePostTest = getNumberOfFilesInDir(productSharedHomePath);
        assertThat(numberOfFilesInSharedHomePostTest).isGreaterThan(numberOfFilesInSharedHomePreTest);
    }

    /**
     * Walks the whole tree to unlimited depth and counts regular files over 100 bytes. Any
     * exception, including a directory that does not exist yet, yields 0, so a missing directory
     * counts as empty instead of failing the test. The long count is cast to int.
     */
    private int getNumberOfFilesInDir(String path) {
        // Try-with-resources closes the stream returned by Files.find, which holds open directory
        // handles until it is closed.
        try (Stream<Path> files = Files.find(Paths.get(path), Integer.MAX_VALUE,
                (filePath, fileAttr) -> fileAttr.isRegularFile() && fileHasContent(filePath))) {
            return (int) files.count();
        } catch (Exception ignored) {
            return 0;
        }
    }

    private boolean fileHasContent(Path pathToFile) {
        // The comparison is strictly greater than 100 bytes, so a file of exactly 100 bytes is not
        // counted.
        return sizeOf(pathToFile.toFile()) > 100;
    }

    @Test
    public void callingPutConfigApiWithValidPath_shouldSetTheExportPathCorrectly() {
        authedPutConfigExportPathCall(getTempDirectoryPath())
                .then()
                .assertThat()
                .statusCode(Response.Status.OK.getStatusCode());

        io.restassured.response.Response response = authedGetConfigExportPathCall();
        assertConfigExportResponse(response, true, rootPath());
    }

    /**
     * Asserts 200 before deserialising, then compares the custom flag and the root path as exact
     * strings, so separators and trailing slashes must match the server's output.
     */
    private void assertConfigExportResponse(io.restassured.response.Response response, boolean isCustom, String expectedPath) {
        ConfigExportPathResponse configResponse = response
                .then()
                .assertThat()
                .statusCode(Response.Status.OK.getStatusCode())
                    .extract()
                    .as(ConfigExportPathResponse.class);
        assertThat(configResponse.isCustomPathSet()).isEqualTo(isCustom);
        assertThat(configResponse.getRootExportPath()).isEqualTo(expectedPath);
    }

    /**
     * For the temp dir this produces the same string as rootPath(), so the PUT response and the
     * later GET are checked against identical values.
     */
    private String withFullExportPostfix(String path) {
        // "export" sub-path is appended to the custom (/data-pipeline/export)
        return Paths.get(path).resolve("data-pipeline").resolve("export").toAbsolutePath().toString();
    }

    @Test
    public void configAndExportEndpointResponseExportPathDirectory_shouldBeEqual() {
        ConfigExportPathResponse configResponse = authedGetConfigExportPathCall()
                .then()
                .assertThat()
                .statusCode(Response.Status.OK.getStatusCode())
                    .extract()
                            .as(ConfigExportPathResponse.class);
        // The path is read before the export, so both the trigger response and the separate status
        // query are compared with the default root configured at that moment.
        String configuredPath = configResponse.getRootExportPath();

        // The trigger response and a second status request must each report the same root as the
        // config endpoint.
        ProcessStatusResponse triggeredExportResponse = extractSuccessfulProcessStatusResponse(triggerAndWaitForExport());
        ProcessStatusResponse exportStatusResponse = extractSuccessfulProcessStatusResponse(getExportStatus());

        assertThat(triggeredExportResponse.getRootExportPath()).isEqualTo(configuredPath);
        assertThat(exportStatusResponse.getRootExportPath()).isEqualTo(configuredPath);
    }

    @Test
    public void configAndExportEndpointResponseExportPathDirectory_shouldBeEqualWithCustomPath() {
        // Same check as the previous test but with a custom root; the after-each DELETE restores
        // the default afterwards.
        authedPutConfigExportPathCall(getTempDirectoryPath())
                .then()
                .assertThat()
                .statusCode(Response.Status.OK.getStatusCode());

        ConfigExportPathResponse configResponse = authedGetConfigExportPathCall()
                .then()
                .assertThat()
                .statusCode(Response.Status.OK.getStatusCode())
                .extract()
                    .as(ConfigExportPathResponse.class);
        String configuredPath = configResponse.getRootExportPath();

        ProcessStatusResponse triggeredExportResponse = extractSuccessfulProcessStatusResponse(triggerAndWaitForExport());
        ProcessStatusResponse exportStatusResponse = extractSuccessfulProcessStatusResponse(getExportStatus());

        assertThat(triggeredExportResponse.getRootExportPath()).isEqualTo(configuredPath);
        assertThat(exportStatusResponse.getRootExportPath()).isEqualTo(configuredPath);
    }

    @Test
    public void requestingSchemasWithNoAuth_shouldReturnNoAuthResponse() {
        // The schema-versions request is sent without credentials and must produce the no-auth
        // response.
        io.restassured.response.Response response = unAuthedGetSchemaVersions();
        assertNoAuthResponse(response);
    }

    @Test
    public void requestingSchemasWithNoAuth() {
        io.restassured.response.Response response = unAuthedGetSchemaVersions();
        assertNoAuthResponse(response);
    }

    @Test
    public void requestingSchemasAsNonAdmin_shouldReturnInsufficientPermissionsResponse() {
        // An ordinary user of type USER is authenticated but expected to be refused with an
        // insufficient-permissions response.
        User user = UserCreator.createRandomUser(CURRENT, User.Type.USER);
        io.restassured.response.Response response = authedGetSchemaVersions(user.getUsername(), user.getPassword());
        assertInsufficientPermissionsResponse(response);
    }

    private String getTempDirectoryPath() {
        // Returns the absolute temp directory path; this is what the PUT calls send as the custom
        // path.
        return rootTempDir.getAbsolutePath();
    }

    private String rootPath() {
        // Appends data-pipeline/export to the temp dir, giving the root the server is expected to
        // report after a custom path is set.
        return rootTempDir.toPath().resolve("data-pipeline").resolve("export").toAbsolutePath().toString();
    }
}
