// Stand-in for Realm Java's io.realm.RealmResults (see Realm.java in this folder): the live result of a query. It
// runs its query again whenever the store has changed since it last looked.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private List<E> rows;
    private int version = -1;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    private List<E> rows() {
        int current = realm.store.version();
        if (rows == null || current != version) {
            rows = query.evaluate();
            version = current;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Like Realm's, an iterator walks a snapshot, so writes made while iterating do not move it. */
    @Override
    public java.util.Iterator<E> iterator() {
        return new java.util.ArrayList<>(rows()).iterator();
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public void deleteFromRealm(int location) {
        get(location).deleteFromRealm();
    }

    public boolean deleteAllFromRealm() {
        List<E> all = rows();
        if (all.isEmpty()) return false;
        for (E object : all.toArray((E[]) new RealmObject[0])) object.deleteFromRealm();
        return true;
    }
}
