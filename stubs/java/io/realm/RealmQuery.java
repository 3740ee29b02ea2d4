// Stand-in for Realm (not served here): a query over the stored objects of one class.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> mClass;
    private final List<String[]> mConditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        mClass = clazz;
    }

    /** Keeps the objects whose field (Java field name) equals value. */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        mConditions.add(new String[] {fieldName, value});
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        synchronized (Realm.STORE) {
            for (RealmObject object : Realm.STORE) {
                if (object.getClass() == mClass && matches(object)) results.add(mClass.cast(object));
            }
        }
        return results;
    }

    /** The first match, or null. */
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private boolean matches(RealmObject object) {
        for (String[] condition : mConditions) {
            if (!Objects.equals(Realm.fieldValue(object, condition[0]), condition[1])) return false;
        }
        return true;
    }
}
