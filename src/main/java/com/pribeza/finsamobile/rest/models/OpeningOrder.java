/*
 * Holds one pending order as read from a response; every field is an optional element, and absent
 * ones keep their Java default. Unlike OpenBet it defines no ordering or equality of its own, so
 * equals compares object identity, and most numbers, MarketID included, stay as text.
 */
package com.pribeza.finsamobile.rest.models;

import com.google.gson.annotations.SerializedName;

import org.simpleframework.xml.Element;

public class OpeningOrder {
    /**
     * An absent String element stays null, so getters such as getAway or getStake can return null.
     */
    @Element(required = false)
    private String Away;
    /**
     * Price kept as text here, while OpenBet holds CurrentPrice as a double; parse it before doing
     * arithmetic.
     */
    @Element(required = false)
    private String CurrentPrice;
    @Element(required = false)
    private String Direction;
    @Element(required = false)
    private String ExpiryDate;
    /**
     * GoodTill stays raw text; no date parsing happens here.
     */
    @Element(required = false)
    private String GoodTill;
    /**
     * Int field: a missing element gives 0, the same as a real trailing value of 0.
     */
    @Element(required = false)
    private int IDOTrailingPoint;
    @Element(required = false)
    private String LimitOrderPrice;
    @Element(required = false)
    private String Market;
    /**
     * MarketID is text here but a long on OpenBet, so matching an order to its bet needs a
     * conversion.
     */
    @Element(required = false)
    private String MarketID;
    /**
     * A missing element leaves this false, so an absent flag reads as not tradable.
     */
    @Element(required = false)
    private boolean MarketTradable;

    /**
     * Gson accepts IDOIsGuaranteed or IDOGuaranteed and writes IDOIsGuaranteed; the XML element is
     * only IDOIsGuaranteed. When absent it stays false.
     */
    @SerializedName(value = "IDOIsGuaranteed", alternate = {"IDOGuaranteed"})
    @Element(required = false)
    private boolean IDOIsGuaranteed ;

    @Element(required = false)
    private String Message;
    @Element(required = false)
    private String OrderID;
    @Element(required = false)
    private String Period;
    /**
     * An absent element gives 0, which cannot be told from a real ID of 0.
     */
    @Element(required = false)
    private int QuoteID;
    @Element(required = false)
    private String QuoteMode;
    /**
     * Stake is text; parse it before comparing with OpenBet's double Stake.
     */
    @Element(required = false)
    private String Stake;
    /**
     * Status is text here, whereas Response and PollReferralResponse hold Status as an int.
     */
    @Element(required = false)
    private String Status;
    /**
     * IDOStopOrderPrice and IDOLimitOrderPrice are separate elements from StopOrderPrice and
     * LimitOrderPrice; each is bound on its own, so setting one never fills the other.
     */
    @Element(required = false)
    private String IDOStopOrderPrice;

    @Element(required = false)
    private String IDOLimitOrderPrice;

    @Element(required = false)
    private String StopOrderPrice;
    @Element(required = false)
    private String Type;

    public String getAway() {
        return Away;
    }

    public void setAway(String away) {
        Away = away;
    }

    public String getCurrentPrice() {
        return CurrentPrice;
    }

    public void setCurrentPrice(String currentPrice) {
        CurrentPrice = currentPrice;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public String getGoodTill() {
        return GoodTill;
    }

    public void setGoodTill(String goodTill) {
        GoodTill = goodTill;
    }

    public boolean getIDOIsGuaranteed() {
        return IDOIsGuaranteed;
    }

    public void setIDOIsGuaranteed(boolean IDOIsGuaranteed) {
        this.IDOIsGuaranteed = IDOIsGuaranteed;
    }

    public String getIDOLimitOrderPrice() {
        return IDOLimitOrderPrice;
    }

    public void setIDOLimitOrderPrice(String IDOLimitOrderPrice) {
        this.IDOLimitOrderPrice = IDOLimitOrderPrice;
    }

    public String getIDOStopOrderPrice() {
        return IDOStopOrderPrice;
    }

    public void setIDOStopOrderPrice(String IDOStopOrderPrice) {
        this.IDOStopOrderPrice = IDOStopOrderPrice;
    }

    public int getIDOTrailingPoint() {
        return IDOTrailingPoint;
    }

    public void setIDOTrailingPoint(int IDOTrailingPoint) {
        this.IDOTrailingPoint = IDOTrailingPoint;
    }

    public String getLimitOrderPrice() {
        return LimitOrderPrice;
    }

    public void setLimitOrderPrice(String limitOrderPrice) {
        LimitOrderPrice = limitOrderPrice;
    }

    public String getMarket() {
        return Market;
    }

    public void setMarket(String market) {
        Market = market;
    }

    public String getMarketID() {
        return MarketID;
    }

    public void setMarketID(String marketID) {
        MarketID = marketID;
    }

    public boolean getMarketTradable() {
        return MarketTradable;
    }

    public void setMarketTradable(boolean marketTradable) {
        MarketTradable = marketTradable;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public String getPeriod() {
        return Period;
    }

    public void setPeriod(String period) {
        Period = period;
    }

    public int getQuoteID() {
        return QuoteID;
    }

    public void setQuoteID(int quoteID) {
        QuoteID = quoteID;
    }

    public String getQuoteMode() {
        return QuoteMode;
    }

    public void setQuoteMode(String quoteMode) {
        QuoteMode = quoteMode;
    }

    public String getStake() {
        return Stake;
    }

    public void setStake(String stake) {
        Stake = stake;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getStopOrderPrice() {
        return StopOrderPrice;
    }

    public void setStopOrderPrice(String stopOrderPrice) {
        StopOrderPrice = stopOrderPrice;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }
}
