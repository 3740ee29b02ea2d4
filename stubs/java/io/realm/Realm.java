// Stand-in for Realm (not served here): one in-memory object store shared by every instance of the process.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Realm implements Closeable {

    /** Stored objects of every class, kept by reference in insertion order. */
    static final List<RealmObject> STORE = new ArrayList<>();

    private boolean mClosed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {}

    /** Nothing to set up: the store lives in memory. */
    public static void init(Context context) {}

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    @Override
    public void close() {
        mClosed = true;
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        synchronized (STORE) {
            transaction.execute(this);
        }
    }

    /** Replaces the stored object of the same class and primary key, or adds it; returns the stored object. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        Object key = fieldValue(object, null);
        synchronized (STORE) {
            for (int i = 0; i < STORE.size(); i++) {
                RealmObject stored = STORE.get(i);
                if (stored.getClass() == object.getClass() && Objects.equals(fieldValue(stored, null), key)) {
                    STORE.set(i, object);
                    return object;
                }
            }
            STORE.add(object);
        }
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /** Empties the store (all classes). */
    public void deleteAll() {
        checkOpen();
        synchronized (STORE) {
            STORE.clear();
        }
    }

    /** Removes this very object; false when it is not stored. */
    static boolean remove(RealmObject object) {
        synchronized (STORE) {
            for (int i = 0; i < STORE.size(); i++) {
                if (STORE.get(i) == object) {
                    STORE.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    /** The value of the named field, or of the @PrimaryKey field when name is null. */
    static Object fieldValue(Object object, String name) {
        for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (name == null ? field.isAnnotationPresent(PrimaryKey.class) : field.getName().equals(name)) {
                    try {
                        field.setAccessible(true);
                        return field.get(object);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(object.getClass().getSimpleName()
                + (name == null ? " has no @PrimaryKey field" : " has no field " + name));
    }

    private void checkOpen() {
        if (mClosed) throw new IllegalStateException("This Realm instance has already been closed");
    }
}
