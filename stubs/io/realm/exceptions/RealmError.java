// Stand-in for Realm Java's io.realm.exceptions.RealmError (see io/realm/Realm.java): an unrecoverable storage error.
package io.realm.exceptions;

public class RealmError extends Error {

    public RealmError(String detailMessage) {
        super(detailMessage);
    }
}
