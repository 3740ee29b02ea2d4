// Stand-in for Realm (not served here): base class of the stored models.
package io.realm;

public abstract class RealmObject {

    private transient boolean mDeleted;

    /** Removes this object from the store; it is no longer valid afterwards. */
    public final void deleteFromRealm() {
        if (!Realm.remove(this)) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        mDeleted = true;
    }

    /** True unless the object was deleted from the store. */
    public final boolean isValid() {
        return !mDeleted;
    }
}
