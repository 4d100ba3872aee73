package com.atlassian.business.insights.utils.user;

/**
 * A user of a product that a test acts as.
 */
public class User {

    /**
     * What a user may do in the product: an ordinary user, or a product administrator who is not a system administrator.
     */
    public enum Type {
        USER,
        ADMIN
    }

    private final String username;
    private final String password;
    private final String productId;
    private final Type type;
    private final String key;

    public User(String username, String password, String productId, Type type, String key) {
        this.username = username;
        this.password = password;
        this.productId = productId;
        this.type = type;
        this.key = key;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return username + " (" + type + " of " + productId + ")";
    }
}
