/*
 * Reads the server's reply to a trade as optional XML elements named after its fields, all kept as
 * text except CloseBets. Its fields cover every field of TradeRequest and of ResultResponse, so
 * one object can hold both the echoed request values and order details such as OrderID and the
 * limit and stop prices. Fields absent from the reply stay null, and the accessors return them as
 * they are.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

@Default(value = DefaultType.FIELD, required = false)
public class TradeResponse {
    /**
     * CloseBets maps to a nested element of type CloseBet; a reply without it leaves the field
     * null, so callers must check for null before reading into it.
     */
    private CloseBet CloseBets;
    private String Direction;
    private String ExpiryDate;
    /**
     * JSON reaches callers as the same unparsed text the reply carried.
     */
    private String JSON;
    private String LimitOrderPrice;
    private String Market;
    private String MarketID;
    private String Message;
    /**
     * OrderID and the order fields after it also appear in ResultResponse with the same element
     * names, so the same XML fills either class.
     */
    private String OrderID;
    private String OrderMode;
    private String OrderPriceMode;
    private String OrderType;
    private String PositionID;
    private String Price;
    private String ReferralID;
    private String Stake;
    /**
     * Status and TradeStatus are separate elements; both are plain strings, and nothing here
     * checks them against a set of allowed values.
     */
    private String Status;
    private String StopOrderPrice;
    private String TradeStatus;

    public CloseBet getCloseBets() {
        return CloseBets;
    }

    public String getDirection() {
        return Direction;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public String getJSON() {
        return JSON;
    }

    public String getLimitOrderPrice() {
        return LimitOrderPrice;
    }

    public String getMarket() {
        return Market;
    }

    public String getMarketID() {
        return MarketID;
    }

    public String getMessage() {
        return Message;
    }

    public String getOrderID() {
        return OrderID;
    }

    public String getOrderMode() {
        return OrderMode;
    }

    public String getOrderPriceMode() {
        return OrderPriceMode;
    }

    public String getOrderType() {
        return OrderType;
    }

    public String getPositionID() {
        return PositionID;
    }

    public String getPrice() {
        return Price;
    }

    public String getReferralID() {
        return ReferralID;
    }

    public String getStake() {
        return Stake;
    }

    public String getStatus() {
        return Status;
    }

    public String getStopOrderPrice() {
        return StopOrderPrice;
    }

    public String getTradeStatus() {
        return TradeStatus;
    }

    public void setCloseBets(CloseBet closeBets) {
        CloseBets = closeBets;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    /**
     * The parameter is named JSON, the same as the field, so this. is needed here.
     */
    public void setJSON(String JSON) {
        this.JSON = JSON;
    }

    public void setLimitOrderPrice(String limitOrderPrice) {
        LimitOrderPrice = limitOrderPrice;
    }

    public void setMarket(String market) {
        Market = market;
    }

    public void setMarketID(String marketID) {
        MarketID = marketID;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public void setOrderMode(String orderMode) {
        OrderMode = orderMode;
    }

    public void setOrderPriceMode(String orderPriceMode) {
        OrderPriceMode = orderPriceMode;
    }

    public void setOrderType(String orderType) {
        OrderType = orderType;
    }

    public void setPositionID(String positionID) {
        PositionID = positionID;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public void setReferralID(String referralID) {
        ReferralID = referralID;
    }

    public void setStake(String stake) {
        Stake = stake;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setStopOrderPrice(String stopOrderPrice) {
        StopOrderPrice = stopOrderPrice;
    }

    public void setTradeStatus(String tradeStatus) {
        TradeStatus = tradeStatus;
    }
}
