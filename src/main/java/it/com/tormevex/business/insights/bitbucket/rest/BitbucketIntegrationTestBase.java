/*
 * Base class for Bitbucket integration tests that seeds a Bitbucket instance with projects,
 * repositories, commits and pull requests. Before each test it deletes all listed repositories,
 * their projects and every user not prefixed "admin", then recreates a pool of prefixed test users
 * that getUser picks from at random. The builders create a local git repository in a temporary
 * folder and commit to it through GitHelper. They then push it to a new or existing project and,
 * where asked, open a pull request and move it to a given state. Every temporary folder is
 * recorded in the instance list and deleted in tearDown. The user list is static and is replaced
 * as a whole on each refresh.
 */
package it.com.tormevex.business.insights.bitbucket.rest;

import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.test.BannerTestHelper;
import com.atlassian.bitbucket.test.DefaultFuncTestData;
import com.atlassian.bitbucket.test.ProjectTestHelper;
import com.atlassian.bitbucket.test.RepositoryTestHelper;
import com.atlassian.bitbucket.test.UserTestHelper;

import io.restassured.response.Response;

import it.com.tormevex.business.insights.IntegrationTestBase;
import it.com.tormevex.business.insights.bitbucket.rest.helpers.GitHelper;
import it.com.tormevex.business.insights.bitbucket.rest.helpers.RestHelper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.RandomStringUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.ClassPathResource;

@SuppressWarnings("checkstyle:HideUtilityClassconstructor")
public class BitbucketIntegrationTestBase extends IntegrationTestBase {
    /**
     * beforeEach creates this many test users for each test.
     */
    protected static final int NUMBER_OF_USERS_TO_GENERATE = 5;

    /**
     * The same prefix is used to create the users and to look them up again, so only prefixed
     * users end up in the pool.
     */
    private static final String TEST_USER_PREFIX = "test_";

    /**
     * Reassigned rather than mutated by createTestUsers; volatile makes the new list visible to
     * any thread that calls getUser.
     */
    private static volatile List<String> users = new ArrayList<>();

    /**
     * Filled by createTemporaryFolder and emptied of contents on disk by tearDown; folders are
     * never removed from this list.
     */
    private final List<TemporaryFolder> folders = new ArrayList<>();

    /**
     * Runs the creation call numberOfUsers times, then replaces the pool with every user whose
     * name carries the prefix.
     */
    public static void createTestUsers(final int numberOfUsers) {
        IntStream.range(0, numberOfUsers).forEach(i -> RestHelper.createUsersWithGlobalPermission(TEST_USER_PREFIX));
        users = RestHelper.getUsers(TEST_USER_PREFIX);
    }

    public static String getUser() {
        // Fails if the pool is empty, because Random.nextInt(0) throws IllegalArgumentException.
        return getRandomItem(users);
    }

    public static <T> T getRandomItem(final List<T> list) {
        // Picks a uniform index from 0 to size minus 1; for example, five users give an index from
        // 0 to 4.
        return list.get(new Random().nextInt(list.size()));
    }

    @BeforeEach
    public void beforeEach() {
        // The reset must run first, because it deletes every non-admin user and would otherwise
        // remove the freshly created test users.
        resetInstance();
        createTestUsers(NUMBER_OF_USERS_TO_GENERATE);
    }

    @AfterEach
    public void tearDown() {
        // Deletes each folder created during the test together with its contents.
        folders.forEach(TemporaryFolder::delete);
    }

    /**
     * Safe to call repeatedly, because a 409 for an existing project or repository is accepted,
     * and the push below uses the admin credentials.
     */
    public void initialiseTestData() throws IOException, URISyntaxException {
        TemporaryFolder temporaryFolder = createTemporaryFolder();

        Response response = ProjectTestHelper.createProject(
                DefaultFuncTestData.getProject1(),
                "Project 1",
                "Default configuration project #1"
        );

        // 201 Created or 409 Conflict (already exists)
        if (response.statusCode() != 201 && response.statusCode() != 409) {
            Assertions.fail("Attempting to create the test project failed with status code "
                    + response.statusCode());
        }

        // Create the repo
        response = RepositoryTestHelper.createRepository(
                DefaultFuncTestData.getProject1(),
                DefaultFuncTestData.getProject1Repository1()
        );

        if (response.statusCode() != 201 && response.statusCode() != 409) {
            Assertions.fail("Attempting to create the test repository failed with status code "
                    + response.statusCode());
        }

        // Push in some test data
        final ClassPathResource repositoryResource = new ClassPathResource("data/default-repository.zip");
        RepositoryTestHelper.pushRep(temporaryFolder,
                DefaultFuncTestData.getBaseURL(),
                DefaultFuncTestData.getAdminUser(),
                DefaultFuncTestData.getAdminPassword(),
                DefaultFuncTestData.getProject1(),
                DefaultFuncTestData.getProject1Repository1(),
                repositoryResource
        );

        // Dismiss pop-up banners in Bitbucket so they don't interfere with the tests.
        BannerTestHelper.dismissBanners(DefaultFuncTestData.getBaseURL());
    }

    public void createRepositoriesWithCommits(final int numberOfRepos) throws Exception {
        // A random seven-letter project key means that all repositories from one call share a new
        // project.
        createRepositoriesWithCommits(numberOfRepos, RandomStringUtils.randomAlphabetic(7));
    }

    public void createRepositoriesWithCommits(final int numberOfRepos, final String projectKey) throws Exception {
        for (int i = 0; i < numberOfRepos; i++) {
            // Passing null as the state creates the repository with commits but without a pull
            // request.
            createRepository(true, null, projectKey);
        }
    }

    /**
     * Creates a single repository with 2 branches (second created from first), a pull request from each branch to
     * the default branch, and then comments on and merges the first pull request.
     *
     * @throws Exception if creation of a repository wasn't successful
     */
    public void createRepositoryWithRescopedPullRequest() throws Exception {
        // Create repository and add some commits to the master branch
        File repositoryDir = initialiseGitFolder();

        String projectKey = RandomStringUtils.randomAlphabetic(7);
        String repositorySlug = RandomStringUtils.randomAlphabetic(7);

        // Create and push 2 branches, branch 2 including commits from branch 1
        String branchName = "branch-" + RandomStringUtils.randomAlphabetic(5);
        String firstBranch = branchName + "-1";
        String secondBranch = branchName + "-2";
        // Branch creation chains: master gets file.txt, then firstBranch adds file0.txt, then
        // secondBranch is checked out from firstBranch and adds file1.txt, so the second branch
        // contains the first branch's commit.
        createBasicCommits(repositoryDir, firstBranch, secondBranch);

        // The project is created without checking whether it exists; createRepository checks
        // first.
        ProjectTestHelper.createProject(projectKey, projectKey, "bi project");
        GitHelper.createRepositoryAndPush(repositoryDir, projectKey, repositorySlug);
        // The default branch is read back after the push, and both pull requests target it.
        String defaultBranchName = RepositoryTestHelper.getDefaultBranchId(projectKey, repositorySlug);

        // Create a 1st pull request
        int firstBranchPullRequestId = GitHelper.createPullRequest(
                repositorySlug,
                projectKey,
                firstBranch,
                defaultBranchName);

        // Create a 2nd pull request from the second branch
        GitHelper.createPullRequest(
                repositorySlug,
                projectKey,
                secondBranch,
                defaultBranchName
        );

        // Add comments to the first pull request and merge it, which rescopes the second pull request
        RestHelper.addCommentsToPullRequestAndChangeItsState(
                projectKey,
                repositorySlug,
                firstBranchPullRequestId,
                PullRequestState.MERGED
        );
    }

    public void createRepositoryWithPullRequestWithTrickyComments() throws Exception {
        File file = initialiseGitFolder();
        String projectKey = RandomStringUtils.randomAlphabetic(7);
        String repositorySlug = RandomStringUtils.randomAlphabetic(7);
        String branchName = "branch-" + RandomStringUtils.randomAlphabetic(5);

        // Only one branch is created, so the pull request below has a single source.
        createBasicCommits(file, branchName);

        ProjectTestHelper.createProject(projectKey, projectKey, "bi project");
        GitHelper.createRepositoryAndPush(file, projectKey, repositorySlug);
        String defaultBranchName = RepositoryTestHelper.getDefaultBranchId(projectKey, repositorySlug);

        int pullRequestId = GitHelper.createPullRequest(
                repositorySlug,
                projectKey,
                branchName,
                defaultBranchName
        );

        // The state stays OPEN, so the comments added after this call land on an open pull
        // request.
        RestHelper.addCommentsToPullRequestAndChangeItsState(
                projectKey,
                repositorySlug,
                pullRequestId,
                PullRequestState.OPEN);

        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, randomEmojis(50));
        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, randomBlankCharacters(50));
        // These calls pad the blank-character text with a letter before it, after it, or on both
        // sides, so trimming at each end is exercised.
        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, "a" + randomBlankCharacters(50));
        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, randomBlankCharacters(50) + "a");
        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, "a" + randomBlankCharacters(50) + "a");

        //Some of the control chars are trimmed on success and a few of them can not be created
        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, randomWithoutControlChars(50));

        //These contain characters which may be problematic in JSON parsing unless escaped correctly
        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, "\"a\\,\",//");
        // In Java, "\\n" is a backslash followed by n, not a newline.
        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, "\\n");
        // Markup is sent as plain comment text to check that it survives storage and export
        // without change.
        RestHelper.addCommentWithTextToPullRequest(projectKey, repositorySlug, pullRequestId, "<script>alert(\"xss\");</script>");
    }

    /**
     * Creates a repository for each distinct pull request state, ensuring that each repository contains at least one
     * pull request with that state.
     *
     * @return the number of created repositories
     * @throws Exception if creating the repositories could not be performed
     */
    public int createRepositoriesWithPullRequestsForEachKindOfPullRequestState() throws Exception {
        // Creates one repository per PullRequestState constant and returns that count, so callers
        // can size their assertions to it.
        int numberOfPullRequestStates = PullRequestState.values().length;
        createRepositoriesWithPullRequests(numberOfPullRequestStates);
        return numberOfPullRequestStates;
    }

    public void createRepositoriesWithPullRequests(final int numberOfRepos) throws Exception {
        createRepositoriesWithPullRequests(numberOfRepos, RandomStringUtils.randomAlphabetic(7));
    }

    public void createRepositoriesWithPullRequests(final int numberOfRepos, final String projectKey) throws Exception {
        PullRequestState[] availablePullRequestStates = PullRequestState.values();

        // States cycle through i modulo the number of constants; with three constants, five
        // repositories would get the states at indices 0, 1, 2, 0, 1.
        List<PullRequestState> states = IntStream.range(0, numberOfRepos)
                .mapToObj(i -> availablePullRequestStates[i % availablePullRequestStates.length])
                .collect(Collectors.toList());

        createRepositoriesWithPullRequestsWithStates(states, projectKey);
    }

    public void createRepositoriesWithPullRequestsWithStates(final List<PullRequestState> states) throws Exception {
        createRepositoriesWithPullRequestsWithStates(states, RandomStringUtils.randomAlphabetic(7));
    }

    public void createRepositoriesWithPullRequestsWithStates(final List<PullRequestState> states, final String projectKey)
            throws Exception {
        for (PullRequestState pullRequestState : states) {
            createRepository(true, pullRequestState, projectKey);
        }
    }

    public void createRepositories(final int numberOfRepos) throws Exception {
        createRepositories(numberOfRepos, RandomStringUtils.randomAlphabetic(7));
    }

    public void createRepositories(final int numberOfRepos, final String projectKey) throws Exception {
        for (int i = 0; i < numberOfRepos; i++) {
            // Creates repositories with no commits and no pull request.
            createRepository(false, null, projectKey);
        }
    }

    /**
     * Drops seconds and milliseconds; for example, 90000 ms (00:01:30) becomes 60000. A null
     * argument throws on unboxing.
     */
    protected long truncateEpochMilliToMinutes(final Long epochMilli) {
        return Instant.ofEpochMilli(epochMilli)
                .truncatedTo(ChronoUnit.MINUTES).toEpochMilli();
    }

    private void createRepository(final boolean withCommits,
                                  final PullRequestState pullRequestState,
                                  final String projectKey) throws Exception {
        File file = initialiseGitFolder();

        String repositorySlug = RandomStringUtils.randomAlphabetic(7);
        String branchName = "branch-" + RandomStringUtils.randomAlphabetic(5);

        // With commits, master receives one commit and branchName receives a second one on top of
        // it; without commits, the repository is pushed with no history.
        if (withCommits) {
            createBasicCommits(file, branchName);
        }

        // The project is created only when the GET does not return 200, so repeated calls with the
        // same key reuse one project.
        if (ProjectTestHelper.getProject(projectKey).statusCode()
                != javax.ws.rs.core.Response.Status.OK.getStatusCode()) {
            ProjectTestHelper.createProject(projectKey, projectKey, "bi project");
        }
        GitHelper.createRepositoryAndPush(file, projectKey, repositorySlug);
        // The pull request goes from branchName to the default branch and is then moved to the
        // requested state by the helper.
        if (pullRequestState != null) {
            String defaultBranchName = RepositoryTestHelper.getDefaultBranchId(projectKey, repositorySlug);

            int pullRequestId = GitHelper.createPullRequest(
                    repositorySlug,
                    projectKey,
                    branchName,
                    defaultBranchName
            );

            RestHelper.addCommentsToPullRequestAndChangeItsState(
                    projectKey,
                    repositorySlug,
                    pullRequestId,
                    pullRequestState);
        }
    }

    /**
     * Every branch is checked out from the branch before it, starting from the first commit.
     * Branch i adds a file named file{i}.txt and a commit that reuses the same 3000-character
     * message.
     */
    private void createBasicCommits(File repository, String... branches) {
        final String firstCommitMessage = RandomStringUtils.randomAlphabetic(2500);
        final String secondCommitMessage = RandomStringUtils.randomAlphabetic(3000);
        GitHelper.createAndAdd(repository, "file.txt", "test");
        GitHelper.commit(repository, firstCommitMessage);
        for (int i = 0; i < branches.length; i++) {
            GitHelper.checkoutNewBranch(repository, branches[i]);
            GitHelper.createAndAdd(repository, "file" + i + ".txt", "test" + i);
            GitHelper.commit(repository, secondCommitMessage);
        }
    }


    /**
     * Each repository gets its own registered temporary folder, so tearDown removes it.
     */
    private File initialiseGitFolder() throws IOException {
        File file = createTemporaryFolder().getRoot();
        GitHelper.init(file);
        return file;
    }

    private TemporaryFolder createTemporaryFolder() throws IOException {
        final TemporaryFolder folder = new TemporaryFolder();
        // The folder is registered only after create() succeeds, so a failed creation leaves
        // nothing to delete.
        folder.create();
        folders.add(folder);
        return folder;
    }

    private void resetInstance() {
        final List<Map<String, Object>> repositories = RestHelper.getAllRepoAndProjects();

        // Deletes repositories before projects; any project with no listed repository is left in
        // place.
        deleteAllReposAndProjects(repositories);

        // Deletes every user whose name does not start with "admin"; distinct() keeps duplicate
        // names out of the array.
        UserTestHelper.deleteUsers(
                true,
                UserTestHelper.allUsernames().stream()
                        .filter(name -> !name.startsWith("admin"))
                        .distinct()
                        .toArray(String[]::new)
        );
    }

    private void deleteAllReposAndProjects(final List<Map<String, Object>> repositories) {
        // A set makes sure each project is deleted once, even when it owns several repositories.
        final Set<String> projects = new HashSet<>();

        repositories.forEach(repo -> {
            final String slug = (String) repo.get("slug");
            // Each repository map carries its project as a nested map, and the key is read from
            // that map.
            final String project = ((Map<String, String>) repo.get("project")).get("key");

            RepositoryTestHelper.deleteRepository(project, slug);

            projects.add(project);
        });

        projects.forEach(ProjectTestHelper::deleteProject);
    }
}
