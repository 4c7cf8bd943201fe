// Stand-in for Realm Java's io.realm.RealmObject (see Realm.java in this folder): the base class of stored models.
package io.realm;

public abstract class RealmObject {

    /** The store that holds this object; null while the object is unmanaged or after it is deleted. */
    transient Realm.Store realmStore;

    public final boolean isManaged() {
        return realmStore != null;
    }

    /** Set when the object is deleted from its store; an unmanaged object stays valid, as in Realm. */
    transient boolean deleted;

    public final boolean isValid() {
        return !deleted;
    }

    public final void deleteFromRealm() {
        if (realmStore == null) throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        realmStore.remove(this);
    }
}
