package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;

/**
 * A further detail that a business account asks for with each booking, e.g. a cost centre.
 */
public class AccountField extends RealmObject {

    private String name;
    private String value;

    public String realmGet$name() {
        return name;
    }

    public String realmGet$value() {
        return value;
    }

    public void realmSet$value(String value) {
        this.value = value;
    }
}
