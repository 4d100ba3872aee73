package com.atlassian.jira.testkit.client;

import com.atlassian.jira.testkit.beans.UserDTO;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the Jira test-kit control of users and groups. Users are listed, updated and deleted through the
 * test-kit backdoor, whose list gives their numeric ids and includes inactive users, and which deletes a project lead
 * too; the rest goes through Jira's REST API.
 */
public class UsersAndGroupsControl extends RestApiClient {

    public UsersAndGroupsControl(EnvironmentData environment) {
        super(environment);
    }

    /**
     * Every user, the administrator first, then by name.
     */
    public List<UserDTO> getAllUsers() {
        UserDTO[] users = succeeded(request().get(url(BACKDOOR + "/user/all"))).as(UserDTO[].class);
        return Arrays.stream(users)
                .sorted(Comparator.comparing((UserDTO user) -> !user.getUsername().equalsIgnoreCase(environment.getAdminUsername()))
                        .thenComparing(UserDTO::getUsername))
                .collect(Collectors.toList());
    }

    /**
     * The user of that name, or null when there is none.
     */
    public UserDTO getUserByName(String username) {
        return getAllUsers().stream().filter(user -> user.getUsername().equals(username)).findFirst().orElse(null);
    }

    /**
     * Adds a user whose password is its name.
     */
    public void addUser(String username) {
        addUser(username, username, username, username + "@example.com");
    }

    public void addUser(String username, String password, String displayName, String email) {
        succeeded(request()
                .body(ImmutableMap.of("name", username, "password", password, "displayName", displayName, "emailAddress", email))
                .post(url("/rest/api/2/user")));
    }

    public void addUserToGroup(String username, String groupName) {
        succeeded(request().queryParam("groupname", groupName).body(ImmutableMap.of("name", username))
                .post(url("/rest/api/2/group/user")));
    }

    public void addGroup(String groupName) {
        succeeded(request().body(ImmutableMap.of("name", groupName)).post(url("/rest/api/2/group")));
    }

    /**
     * Adds users {@code <prefix>0 … <prefix>(count-1)} to the group.
     */
    public void addUsersWithGroup(String usernamePrefix, String displayNamePrefix, int count, String groupName) {
        for (int i = 0; i < count; i++) {
            addUser(usernamePrefix + i, usernamePrefix + i, displayNamePrefix + i, usernamePrefix + i + "@example.com");
            addUserToGroup(usernamePrefix + i, groupName);
        }
    }

    /**
     * Saves the user's details, its active state included.
     */
    public void updateUser(UserDTO user) {
        succeeded(request().body(user).put(url(BACKDOOR + "/user")));
    }

    public void deleteUser(String username) {
        succeeded(request().queryParam("username", username).delete(url(BACKDOOR + "/user")));
    }
}
