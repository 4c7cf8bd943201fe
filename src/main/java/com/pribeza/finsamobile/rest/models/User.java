/*
 * Realm-stored record of a username, an order number and a watchlist, keyed by unique_key, which
 * is built as username + "_" + watchlist; for "ann" and "2" the key is "ann_2".
 */
package com.pribeza.finsamobile.rest.models;

import io.realm.RealmObject;

public class User extends RealmObject{

    private String unique_key;
    private String username;
    private int order;
    private String watchlist;

    public User() {
    }

    public User (String username, int order, String wl) {
        this.username = username;
        this.order = order;
        this.watchlist = wl;
        // A null username gives a key starting with "null_", because that is how string
        // concatenation renders null.
        this.unique_key = username + "_" + wl;
    }

    public void setOrder(int order) {
        this.order = order;
    }
    public void setUniqueKey(String unique_key) {
        this.unique_key = unique_key;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    /**
     * The key uses the current username, so call setUsername first; setUsername on its own leaves
     * the key unchanged.
     */
    public void setWatchlist(String wl) {
        this.watchlist = wl;
        this.unique_key = this.username + "_" + wl;
    }

    public int getOrder() {
        return this.order;
    }

    public String getUniqueKey() {
        return this.unique_key;
    }

    public String getUsername() {
        return this.username;
    }

    public String getWatchlist() {
        return this.watchlist;
    }
}
