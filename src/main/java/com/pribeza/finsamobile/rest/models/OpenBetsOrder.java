/*
 * Plain holder for the details of one order attached to an open bet, reached from OpenBet through
 * OpenBetsOrderOuter; it has no logic beyond getters and setters that copy values in and out.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * Fields are bound by their exact names (optional XML elements; Gson keys), so a mapper binds them by their
 * exact names, capitalisation included. Renaming a field changes the key it reads. Prices, stake,
 * ids and dates stay as strings, so callers parse them.
 */
@Default(value = DefaultType.FIELD, required = false)
public class OpenBetsOrder {
    
    /**
     * An absent element leaves a String field null, so every String getter here can return null
     * and callers must check before parsing.
     */
    private String GoodTill;

    
    private String LimitPrice;

    
    private String OrderID;

    
    /**
     * OrderModeID, OrderPriceModeID and OrderTypeID are ids kept as strings, so comparing them
     * needs equals, not ==.
     */
    private String OrderModeID;

    
    private String OrderPriceModeID;

    
    /**
     * Stake arrives as text, unlike the double Stake on OpenBet; converting it is up to the
     * caller.
     */
    private String OrderStake;

    
    private String OrderTypeID;

    
    /**
     * The only numeric field: an absent element gives 0, which reads the same as a real 0.
     */
    private int PrcGenFractionalPrice;

    
    private String QuoteMode;

    
    /**
     * StopPrice and LimitPrice are independent: either, both or neither may be set.
     */
    private String StopPrice;

    
    /**
     * Text here, while OpeningOrder holds its trailing value as an int.
     */
    private String TrailingPoint;

    
    private String Type;

    public String getGoodTill() {
        return GoodTill;
    }

    public void setGoodTill(String GoodTill) {
        this.GoodTill = GoodTill;
    }

    public String getLimitPrice() {
        return LimitPrice;
    }

    public void setLimitPrice(String LimitPrice) {
        this.LimitPrice = LimitPrice;
    }

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String OrderID) {
        this.OrderID = OrderID;
    }

    public String getOrderModeID() {
        return OrderModeID;
    }

    public void setOrderModeID(String OrderModeID) {
        this.OrderModeID = OrderModeID;
    }

    public String getOrderPriceModeID() {
        return OrderPriceModeID;
    }

    public void setOrderPriceModeID(String OrderPriceModeID) {
        this.OrderPriceModeID = OrderPriceModeID;
    }

    public String getOrderStake() {
        return OrderStake;
    }

    public void setOrderStake(String OrderStake) {
        this.OrderStake = OrderStake;
    }

    public String getOrderTypeID() {
        return OrderTypeID;
    }

    public void setOrderTypeID(String OrderTypeID) {
        this.OrderTypeID = OrderTypeID;
    }

    public int getPrcGenFractionalPrice() {
        return PrcGenFractionalPrice;
    }

    public void setPrcGenFractionalPrice(int PrcGenFractionalPrice) {
        this.PrcGenFractionalPrice = PrcGenFractionalPrice;
    }

    public String getQuoteMode() {
        return QuoteMode;
    }

    public void setQuoteMode(String QuoteMode) {
        this.QuoteMode = QuoteMode;
    }

    public String getStopPrice() {
        return StopPrice;
    }

    public void setStopPrice(String StopPrice) {
        this.StopPrice = StopPrice;
    }

    public String getTrailingPoint() {
        return TrailingPoint;
    }

    public void setTrailingPoint(String TrailingPoint) {
        this.TrailingPoint = TrailingPoint;
    }

    public String getType() {
        return Type;
    }

    public void setType(String Type) {
        this.Type = Type;
    }
}
