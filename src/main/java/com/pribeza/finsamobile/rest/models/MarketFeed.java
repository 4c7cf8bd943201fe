/*
 * Holds one set of quote values as public fields with defaults, so a fresh instance can be read
 * before any update. The getters and setters read and write those same fields, and other code may
 * also touch the fields directly.
 */
package com.pribeza.finsamobile.rest.models;

public class MarketFeed {
    /**
     * Ask, Bid, Daily and RawLast default to 0.0, so an unset value cannot be told apart from a
     * real zero.
     */
    public double Ask = 0.0;
    public String Arrow = "0";
    public double Bid = 0.0;
    public int CallOnly = 0;
    public double Daily = 0.0;
    public String EncryptedMessage = "";
    /**
     * High and Low start as NaN rather than 0.0, so an unset value can be detected with
     * Double.isNaN. Any <, > or == comparison against NaN is false, so code comparing prices with
     * these defaults gets false every time.
     */
    public double High = Double.NaN;
    public double Low = Double.NaN;
    public long QuoteID = 0;
    public double RawLast = 0.0;
    public boolean Tradable = false;

    public String getArrow() {
        return Arrow;
    }

    public double getAsk() {
        return Ask;
    }

    public double getBid() {
        return Bid;
    }

    public int getCallOnly() {
        return CallOnly;
    }

    public double getDaily() {
        return Daily;
    }

    public String getEncryptedMessage() {
        return EncryptedMessage;
    }

    public double getHigh() {
        return High;
    }

    public double getLow() {
        return Low;
    }

    public long getQuoteID() {
        return QuoteID;
    }

    public double getRawLast() {
        return RawLast;
    }

    public boolean isTradable() {
        return Tradable;
    }

    public void setArrow(String arrow) {
        Arrow = arrow;
    }

    public void setAsk(double ask) {
        Ask = ask;
    }

    public void setBid(double bid) {
        Bid = bid;
    }

    public void setCallOnly(int callOnly) {
        CallOnly = callOnly;
    }

    public void setDaily(double daily) {
        Daily = daily;
    }

    public void setEncryptedMessage(String encryptedMessage) {
        EncryptedMessage = encryptedMessage;
    }

    public void setHigh(double high) {
        High = high;
    }

    public void setLow(double low) {
        Low = low;
    }

    public void setQuoteID(long quoteID) {
        QuoteID = quoteID;
    }

    public void setRawLast(double rawLast) {
        RawLast = rawLast;
    }

    public void setTradable(boolean tradable) {
        Tradable = tradable;
    }
}
