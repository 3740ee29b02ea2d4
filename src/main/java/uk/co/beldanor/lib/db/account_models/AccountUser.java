/*
 * Realm-stored user of a business account, holding the login id, its password and whether the
 * server accepted them.
 */
package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user of a business account and whether the server accepted the password.
 */
public class AccountUser extends RealmObject {

    /**
     * user_id is the Realm primary key, so no two stored users share an id.
     */
    @PrimaryKey
    private String user_id;
    private String password;
    /**
     * Stays false until a caller sets it after the server check.
     */
    private boolean isAuthenticated;

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String userId) {
        user_id = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        isAuthenticated = authenticated;
    }
}
