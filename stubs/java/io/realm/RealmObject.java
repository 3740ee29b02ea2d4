// Stand-in for Realm (not served here): base class of the stored models.
package io.realm;

public abstract class RealmObject {

    /** Removes this object from the store. */
    public final void deleteFromRealm() {
        if (!Realm.remove(this)) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
    }
}
