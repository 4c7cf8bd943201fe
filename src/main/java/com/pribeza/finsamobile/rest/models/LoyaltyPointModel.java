/*
 * Holds two optional XML elements, CashValue and LoyaltyPoint, as raw strings. Either stays null
 * when its element is missing, and the accessors pass values through unchanged.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Element;

public class LoyaltyPointModel
{
    @Element(required = false)
    private String CashValue;

    @Element(required = false)
    private String LoyaltyPoint;

    public String getCashValue ()
    {
        return this.CashValue;
    }

    public String getLoyaltyPoint ()
    {
        return this.LoyaltyPoint;
    }

    public void setCashValue (String paramString)
    {
        this.CashValue = paramString;
    }

    public void setLoyaltyPoint (String paramString)
    {
        this.LoyaltyPoint = paramString;
    }
}
