package standin;

/**
 * Stand-in: a user account of the stand-in product. Only the administrator is a system administrator.
 */
final class Account {

    final long id;
    final String username;
    final String password;
    final String displayName;
    final String email;
    final boolean sysadmin;

    Account(long id, String username, String password, String displayName, String email, boolean sysadmin) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.displayName = displayName;
        this.email = email;
        this.sysadmin = sysadmin;
    }
}
