package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;

/**
 * A further detail that a business account asks for with each booking, e.g. a cost centre.
 */
public class AccountField extends RealmObject {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
