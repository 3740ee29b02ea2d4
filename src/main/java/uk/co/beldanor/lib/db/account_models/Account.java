package uk.co.beldanor.lib.db.account_models;

import com.google.gson.Gson;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A business account the user can book on, as the server sends it (id, name, users, fields).
 */
public class Account extends RealmObject {

    @PrimaryKey
    private String id;
    private String name;
    private RealmList<AccountUser> users = new RealmList<>();
    /** The further details sent with each booking. */
    private RealmList<AccountField> fields = new RealmList<>();
    /** The user who books on this account from this device. */
    private AccountUser currentUser;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<AccountField> getFields() {
        return fields;
    }

    public AccountUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(AccountUser user) {
        currentUser = user;
    }

    /**
     * The further details as a JSON array text: [{"name":"..","value":".."}, ...].
     */
    public String detailsToJsonArray() {
        return new Gson().toJson(fields == null ? new RealmList<AccountField>() : fields);
    }
}
