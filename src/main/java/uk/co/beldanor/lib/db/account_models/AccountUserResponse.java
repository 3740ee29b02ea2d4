package uk.co.beldanor.lib.db.account_models;

/**
 * The reply of the account-user check: success 1, or 0 with a message.
 */
public class AccountUserResponse {
    public int success;
    public String message;
}
