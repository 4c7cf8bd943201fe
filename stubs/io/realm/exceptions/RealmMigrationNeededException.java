// Stand-in for Realm Java's io.realm.exceptions.RealmMigrationNeededException (see io/realm/Realm.java): thrown when a
// stored schema differs from the models. The in-memory stand-in has no stored schema, so nothing throws it.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String canonicalRealmPath, String detailMessage) {
        super(detailMessage + " (" + canonicalRealmPath + ")");
    }
}
