package com.adobe.connect.client.xmlapi;

/**
 * Credentials APISessionUser logs in with.
 */
public class UserInfo {

    /**
     * All fields are set once at construction. accountId may be null or empty, so users of it must
     * allow for both.
     */
    private final String login;

    private final String password;

    private final String accountId;

    /**
     * @param login the login
     * @param password the password
     * @param accountId the account id, may be null or empty
     */
    public UserInfo(String login, String password, String accountId) {
        this.login = login;
        this.password = password;
        this.accountId = accountId;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getAccountId() {
        return accountId;
    }
}
