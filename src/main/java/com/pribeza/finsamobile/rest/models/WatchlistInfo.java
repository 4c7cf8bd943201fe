/*
 * Realm-stored pair of a long MID and a text N, with the empty constructor Realm needs and plain
 * accessors.
 */
package com.pribeza.finsamobile.rest.models;

import io.realm.RealmObject;

public class WatchlistInfo extends RealmObject{
    private long MID;
    private String N;

    public WatchlistInfo() {
    }

    public long getMID() {
        return MID;
    }

    public String getN() {
        return N;
    }

    public void setMID(long MID) {
        this.MID = MID;
    }

    public void setN(String n) {
        this.N = n;
    }
}
