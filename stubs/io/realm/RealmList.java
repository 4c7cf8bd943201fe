// Stand-in for Realm Java's io.realm.RealmList (see Realm.java in this folder): a list field of a stored model.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;

public class RealmList<E> extends ArrayList<E> {

    /** The store of the object that owns this list; elements added to a managed list are stored there too. */
    transient Realm.Store owner;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        super(Arrays.asList(objects));
    }

    @Override
    public boolean add(E element) {
        return super.add(managed(element));
    }

    @Override
    public void add(int index, E element) {
        super.add(index, managed(element));
    }

    @SuppressWarnings("unchecked")
    private E managed(E element) {
        if (owner != null && element instanceof RealmObject) return (E) owner.copy((RealmObject) element);
        return element;
    }

    public void deleteFromRealm(int location) {
        E removed = remove(location);
        if (removed instanceof RealmObject && ((RealmObject) removed).isManaged()) ((RealmObject) removed).deleteFromRealm();
    }
}
