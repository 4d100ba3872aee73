package com.atlassian.bitbucket.test;

import io.restassured.response.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.ClassPathResource;

import static com.atlassian.bitbucket.test.BitbucketRest.as;
import static com.atlassian.bitbucket.test.BitbucketRest.asAdmin;
import static com.atlassian.bitbucket.test.BitbucketRest.poll;
import static com.atlassian.bitbucket.test.BitbucketRest.succeeded;
import static com.atlassian.bitbucket.test.BitbucketRest.url;

/**
 * Stand-in for the Bitbucket functional-test helper of repositories: the REST API as the admin, unless a user is
 * given, and pushes with the local git over HTTP.
 */
public final class RepositoryTestHelper {

    private static final long DELETE_WAIT_MS = TimeUnit.SECONDS.toMillis(30);

    private RepositoryTestHelper() {
    }

    /**
     * Creates a git repository; the answer is returned, not checked.
     */
    public static Response createRepository(String projectKey, String name) {
        return asAdmin().body(Map.of("name", name, "scmId", "git")).post(url(repos(projectKey)));
    }

    public static Map<String, Object> createRepositoryBodyWithDescription(String name, String description) {
        return Map.of("name", name, "scmId", "git", "description", description);
    }

    /**
     * Creates a repository and waits, at most the given time, until it is available; answers the creation's answer.
     */
    public static Response createRepositoryAndWait(String projectKey, long maxWaitMillis, Map<String, Object> body) {
        Response created = asAdmin().body(body).post(url(repos(projectKey)));
        String slug = created.jsonPath().getString("slug");
        if (slug != null) {
            waitUntilAvailable(projectKey, slug, maxWaitMillis);
        }
        return created;
    }

    /**
     * Deletes the repository and waits until it is gone; the answer is returned, not checked.
     */
    public static Response deleteRepository(String projectKey, String slug) {
        Response deleted = asAdmin().delete(url(repos(projectKey) + "/" + slug));
        poll(() -> asAdmin().get(url(repos(projectKey) + "/" + slug)), response -> response.statusCode() == 404, DELETE_WAIT_MS);
        return deleted;
    }

    /**
     * Forks the repository into the user's personal project and waits until the fork is available.
     */
    public static Response forkRepositoryAndWait(String projectKey, String slug, String user, String password, long maxWaitMillis) {
        Response fork = succeeded(as(user, password).body(Map.of()).post(url(repos(projectKey) + "/" + slug)));
        waitUntilAvailable(fork.jsonPath().getString("project.key"), fork.jsonPath().getString("slug"), maxWaitMillis);
        return fork;
    }

    public static void setForkable(String projectKey, String slug, boolean forkable) {
        succeeded(asAdmin().body(Map.of("forkable", forkable)).put(url(repos(projectKey) + "/" + slug)));
    }

    public static void setRepositoryPublicAccessEnabled(String projectKey, String slug, boolean enabled) {
        succeeded(asAdmin().body(Map.of("public", enabled)).put(url(repos(projectKey) + "/" + slug)));
    }

    /**
     * The id of the repository's default branch, e.g. {@code refs/heads/master}.
     */
    public static String getDefaultBranchId(String projectKey, String slug) {
        return succeeded(asAdmin().get(url(repos(projectKey) + "/" + slug + "/branches/default"))).jsonPath().getString("id");
    }

    /**
     * Unzips the zipped git repository into the folder and pushes all its branches and tags to the repository.
     */
    public static void pushRep(TemporaryFolder dir, String baseUrl, String user, String password, String projectKey, String slug,
                               ClassPathResource zippedRepository) throws IOException, URISyntaxException {
        Path root = dir.getRoot().toPath();
        try (ZipInputStream zip = new ZipInputStream(zippedRepository.getInputStream())) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = root.resolve(entry.getName()).normalize();
                if (!target.startsWith(root)) {
                    throw new IOException("Zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    copy(zip, target);
                }
            }
        }
        push(root.toFile(), baseUrl, user, password, projectKey, slug);
    }

    /**
     * Pushes all branches and tags of the local repository to the repository.
     */
    public static void pushRep(File repoDir, String baseUrl, String user, String password, String projectKey, String slug)
            throws Exception {
        push(repoDir, baseUrl, user, password, projectKey, slug);
    }

    private static void push(File repoDir, String baseUrl, String user, String password, String projectKey, String slug)
            throws URISyntaxException {
        URI base = new URI(baseUrl);
        String remote = base.getScheme() + "://" + URLEncoder.encode(user, StandardCharsets.UTF_8) + ":"
                + URLEncoder.encode(password, StandardCharsets.UTF_8) + "@" + base.getAuthority() + base.getPath()
                + "/scm/" + projectKey + "/" + slug + ".git";
        ProcessTestHelper.execute(repoDir, GitTestHelper.getGitPath(), "push", "--all", remote);
        ProcessTestHelper.execute(repoDir, GitTestHelper.getGitPath(), "push", "--tags", remote);
    }

    private static void copy(InputStream in, Path target) throws IOException {
        Files.write(target, in.readAllBytes());
    }

    private static void waitUntilAvailable(String projectKey, String slug, long maxWaitMillis) {
        poll(() -> asAdmin().get(url(repos(projectKey) + "/" + slug)),
                response -> "AVAILABLE".equals(response.jsonPath().getString("state")), maxWaitMillis);
    }

    private static String repos(String projectKey) {
        return "/projects/" + projectKey + "/repos";
    }
}
