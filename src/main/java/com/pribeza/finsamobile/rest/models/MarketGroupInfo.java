/*
 * Stores four optional strings as a Realm object; the getters and setters only read and write
 * them, with no checks. No field carries @PrimaryKey, so Realm has no key to find an existing row
 * by, and each copy of a new instance adds another row.
 */
package com.pribeza.finsamobile.rest.models;

import io.realm.RealmObject;

public class MarketGroupInfo extends RealmObject
{
    private String G;
    private String GID;
    private String S;
    private String SID;

    public String getG()
    {
        return this.G;
    }

    public String getGID()
    {
        return this.GID;
    }

    public String getS()
    {
        return this.S;
    }

    public String getSID()
    {
        return this.SID;
    }

    public void setG(String paramString)
    {
        this.G = paramString;
    }

    public void setGID(String paramString)
    {
        this.GID = paramString;
    }

    public void setS(String paramString)
    {
        this.S = paramString;
    }

    public void setSID(String paramString)
    {
        this.SID = paramString;
    }
}
