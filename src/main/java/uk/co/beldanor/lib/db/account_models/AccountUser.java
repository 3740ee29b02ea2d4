package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user of a business account and whether the server accepted the password.
 */
public class AccountUser extends RealmObject {

    @PrimaryKey
    private String user_id;
    private String password;
    private boolean isAuthenticated;

    public String realmGet$user_id() {
        return user_id;
    }

    public void realmSet$user_id(String userId) {
        user_id = userId;
    }

    public String realmGet$password() {
        return password;
    }

    public void realmSet$password(String password) {
        this.password = password;
    }

    public boolean realmGet$isAuthenticated() {
        return isAuthenticated;
    }

    public void realmSet$isAuthenticated(boolean authenticated) {
        isAuthenticated = authenticated;
    }
}
