/*
 * Describes one market entry stored through Realm, with private fields reached only through
 * getters and setters. Realm needs the implicit no-argument constructor, so adding a constructor
 * with arguments requires keeping a no-argument one too.
 */
package com.pribeza.finsamobile.rest.models;

import io.realm.RealmObject;

public class MarketBrief extends RealmObject {
    private String ID;

    private String SID;
    private String MID;
    private String N;
    private String SUB;
    private String BC;
    /**
     * DEC and QID are wrapper types, so a stored object may hold null and getDEC or getQID can
     * return it. Their setters take primitives and cannot write null, while IsFavorite is a
     * primitive starting at 0.
     */
    private Integer DEC;
    private Long QID;
    private int IsFavorite;

    public void setID(String ID) {
        this.ID = ID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public void setMID(String MID) {
        this.MID = MID;
    }

    public void setN(String n) {
        this.N = n;
    }

    public void setSUB(String SUB) {
        this.SUB = SUB;
    }

    public void setBC(String BC) {
        this.BC = BC;
    }

    public void setDEC(int DEC) {
        this.DEC = DEC;
    }

    public void setQID(long QID) {
        this.QID = QID;
    }

    public void setIsFavorite(int isFavorite) {
        this.IsFavorite = isFavorite;
    }

    public String getBC() {
        return BC;
    }

    public Integer getDEC() {
        return DEC;
    }

    public String getID() {
        return ID;
    }

    public int getIsFavorite() {
        return IsFavorite;
    }

    public String getMID() {
        return MID;
    }

    public String getN() {
        return N;
    }

    public Long getQID() {
        return QID;
    }

    public String getSID() {
        return SID;
    }

    public String getSUB() {
        return SUB;


    }
}
