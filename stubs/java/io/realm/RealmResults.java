// Stand-in for Realm (not served here): the objects a query found (a snapshot list).
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults() {}

    /** The first object; IndexOutOfBoundsException when there is none. */
    public E first() {
        return get(0);
    }
}
