/*
 * Drives the git command line and Bitbucket test REST helpers so integration tests can build a
 * local repository, commit, branch, create and push to a server repository, and open a pull
 * request. Local steps run git through ProcessTestHelper in the given directory. commit and
 * checkoutNewBranch pass the environment from createCommitterEnv, so author and committer come
 * from BitbucketIntegrationTestBase.getUser(). commit records only what createAndAdd has staged.
 */
package it.com.tormevex.business.insights.bitbucket.rest.helpers;

import com.atlassian.bitbucket.test.DefaultFuncTestData;
import com.atlassian.bitbucket.test.GitTestHelper;
import com.atlassian.bitbucket.test.ProcessTestHelper;
import com.atlassian.bitbucket.test.PullRequestTestHelper;
import com.atlassian.bitbucket.test.RepositoryTestHelper;
import com.atlassian.bitbucket.test.ThrowableUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.restassured.response.Response;

import it.com.tormevex.business.insights.bitbucket.rest.BitbucketIntegrationTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.mutable.MutableLong;
import org.junit.Assert;

public class GitHelper {

    /**
     * Passed as the wait limit to RepositoryTestHelper.createRepositoryAndWait.
     */
    public static final long REPOSITORY_CREATION_MAX_WAIT_TIME = 5000;

    public static void init(final File repository) {
        ProcessTestHelper.execute(repository, GitTestHelper.getGitPath(), "init");
    }

    /**
     * Writes in the platform default charset and replaces any existing file of that name. An
     * IOException is rethrown unchecked, so callers need no throws clause, and the file is then
     * staged with git add by its relative name.
     */
    public static void createAndAdd(final File repository, final String fileName, final String fileContent) {
        File newFile = new File(repository, fileName);
        try (FileOutputStream output = new FileOutputStream(newFile)) {
            IOUtils.write(fileContent, output, Charset.defaultCharset());
        } catch (IOException e) {
            ThrowableUtils.throwUnchecked(e);
        }
        ProcessTestHelper.execute(repository, GitTestHelper.getGitPath(), "add", fileName);
    }

    public static void commit(final File repository, final String message) {
        ProcessTestHelper.execute(repository, createCommitterEnv(), GitTestHelper.getGitPath(), "commit", "-m", message);
    }

    public static void checkoutNewBranch(final File repository, final String branchName) {
        ProcessTestHelper.execute(repository, createCommitterEnv(), GitTestHelper.getGitPath(), "checkout", "-b", branchName);
    }

    /**
     * Creates the repository with a random 20-letter description. Fails the test through
     * Assert.fail, reporting status code and body, when the response has no slug or an empty one.
     */
    public static String createRepository(final String projectKey, final String repositoryName) {
        final Response response = RepositoryTestHelper.createRepositoryAndWait(
                projectKey,
                REPOSITORY_CREATION_MAX_WAIT_TIME,
                RepositoryTestHelper.createRepositoryBodyWithDescription(repositoryName, RandomStringUtils.randomAlphabetic(20))
        );

        final String slug = response.getBody().jsonPath().getString("slug");
        if (slug == null || slug.isEmpty()) {
            Assert.fail("Failed to create repository " + repositoryName + " in " + projectKey +
                    "\nResponse was:\n" + response.getStatusCode() + "\n" + response.getBody());
        }
        return slug;

    }

    public static void createRepositoryAndPush(File repositoryDir, String projectKey, String repositoryName) throws Exception {
        final String username = BitbucketIntegrationTestBase.getUser();
        // The server repository must exist before the push, which targets it by the slug returned
        // here.
        final String slug = createRepository(projectKey, repositoryName);

        // Passes the same user name in both user-related arguments.
        RepositoryTestHelper.pushRep(repositoryDir, DefaultFuncTestData.getBaseURL(), username, username, projectKey, slug);

    }

    @Nonnull
    public static Map<String, String> createCommitterEnv() {
        final String committerName = BitbucketIntegrationTestBase.getUser();
        final String authorName = BitbucketIntegrationTestBase.getUser();

        return ImmutableMap.<String, String>builder().putAll(System.getenv())
                .put("GIT_COMMITTER_NAME", committerName)
                .put("GIT_COMMITTER_EMAIL", committerName + "@mail.example")
                .put("GIT_AUTHOR_NAME", authorName)
                .put("GIT_AUTHOR_EMAIL", authorName + "@mail.example")
                .buildKeepingLast();
    }

    /**
     * Opens a pull request from sourceBranch to targetBranch within one project and repository,
     * using a 5-letter title and a 32767-letter description. Returns the id read from the response
     * JSON.
     */
    public static int createPullRequest(
            final String repository,
            final String projectKey,
            final String sourceBranch,
            final String targetBranch) {
        MutableLong id = new MutableLong();
        String title = RandomStringUtils.randomAlphabetic(5);
        String description = RandomStringUtils.randomAlphabetic(32767);
        // ImmutableSet.of drops repeats, so if getUser returns the same name each time, the
        // request carries a single reviewer.
        Set<String> reviewers = ImmutableSet.of(
                BitbucketIntegrationTestBase.getUser(),
                BitbucketIntegrationTestBase.getUser(),
                BitbucketIntegrationTestBase.getUser());

        String authorName = BitbucketIntegrationTestBase.getUser();

        final Response pullRequest = PullRequestTestHelper.createPullRequest(
                id,
                authorName,
                authorName,
                title,
                description,
                projectKey,
                repository,
                sourceBranch,
                projectKey,
                repository,
                targetBranch,
                reviewers.toArray(new String[0]));
        return pullRequest.jsonPath().getInt("id");
    }
}
