/*
 * Maps a market-details XML reply onto sixteen String fields, relying on a class-wide @Default
 * rule rather than per-field annotations. Flag-like values such as AllowStopOrders and dates such
 * as ExpiryDate are text too, so callers parse and compare them themselves.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * Each field is read as an optional XML element of the same name; a missing one stays null, and
 * every getter returns the string exactly as stored.
 */
@Default(value = DefaultType.FIELD, required = false)
public class MarketInfo
{
    private String AllowGuaranteedStop;
    private String AllowStopOrders;
    private String BasisExpiryTag;
    private String BetPer;
    private String ContractMonthTag;
    private String ExpiryDate;
    private String LastTradingTag;
    /**
     * Margin is text like the rest. A caller parsing it must handle null, which Double.parseDouble
     * rejects with NullPointerException.
     */
    private String Margin;
    private String MinMaxStake;
    private String Name;
    private String SessionStatus;
    private String SpreadType;
    private String Spreads;
    /**
     * Status is optional here like every other field, so a reply without it still loads, unlike
     * LoginResponse where Status is mandatory.
     */
    private String Status;
    private String TierInfo;
    private String TradeSession;

    public String getAllowGuaranteedStop ()
    {
        return this.AllowGuaranteedStop;
    }

    public String getAllowStopOrders ()
    {
        return this.AllowStopOrders;
    }

    public String getBasisExpiryTag ()
    {
        return this.BasisExpiryTag;
    }

    public String getBetPer ()
    {
        return this.BetPer;
    }

    public String getContractMonthTag ()
    {
        return this.ContractMonthTag;
    }

    public String getExpiryDate ()
    {
        return this.ExpiryDate;
    }

    public String getLastTradingTag ()
    {
        return this.LastTradingTag;
    }

    public String getMargin ()
    {
        return this.Margin;
    }

    public String getMinMaxStake ()
    {
        return this.MinMaxStake;
    }

    public String getName ()
    {
        return this.Name;
    }

    public String getSessionStatus ()
    {
        return this.SessionStatus;
    }

    public String getSpreadType ()
    {
        return this.SpreadType;
    }

    public String getSpreads ()
    {
        return this.Spreads;
    }

    public String getStatus ()
    {
        return this.Status;
    }

    public String getTierInfo ()
    {
        return this.TierInfo;
    }

    public String getTradeSession ()
    {
        return this.TradeSession;
    }

    /**
     * Setters overwrite one field with the argument as given, null included. Simple does not call
     * them while reading, since it writes fields directly under DefaultType.FIELD.
     */
    public void setAllowGuaranteedStop (String paramString)
    {
        this.AllowGuaranteedStop = paramString;
    }

    public void setAllowStopOrders (String paramString)
    {
        this.AllowStopOrders = paramString;
    }

    public void setBasisExpiryTag (String paramString)
    {
        this.BasisExpiryTag = paramString;
    }

    public void setBetPer (String paramString)
    {
        this.BetPer = paramString;
    }

    public void setContractMonthTag (String paramString)
    {
        this.ContractMonthTag = paramString;
    }

    public void setExpiryDate (String paramString)
    {
        this.ExpiryDate = paramString;
    }

    public void setLastTradingTag (String paramString)
    {
        this.LastTradingTag = paramString;
    }

    public void setMargin (String paramString)
    {
        this.Margin = paramString;
    }

    public void setMinMaxStake (String paramString)
    {
        this.MinMaxStake = paramString;
    }

    public void setName (String paramString)
    {
        this.Name = paramString;
    }

    public void setSessionStatus (String paramString)
    {
        this.SessionStatus = paramString;
    }

    public void setSpreadType (String paramString)
    {
        this.SpreadType = paramString;
    }

    public void setSpreads (String paramString)
    {
        this.Spreads = paramString;
    }

    public void setStatus (String paramString)
    {
        this.Status = paramString;
    }

    public void setTierInfo (String paramString)
    {
        this.TierInfo = paramString;
    }

    /**
     * TradeSession and SessionStatus are separate elements; setting one leaves the other
     * untouched.
     */
    public void setTradeSession (String paramString)
    {
        this.TradeSession = paramString;
    }
}
