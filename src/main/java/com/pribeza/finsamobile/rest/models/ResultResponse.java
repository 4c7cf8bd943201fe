/*
 * Holds the reply to an order request as a set of text values that Simple XML fills from the
 * response body, one field per element. Each method only reads or writes one field, and nothing
 * ties the fields to each other. Any order of setter calls therefore gives the same object.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * Every field is read as an optional XML element of the same name. Every value, including prices and stake, is kept as
 * text, so callers parse it themselves and get null for anything never set.
 */
@Default(value = DefaultType.FIELD, required = false)
public class ResultResponse {
    /**
     * Simple XML takes each element name from the field name as written, so renaming Direction to
     * direction would stop the reply's Direction element from filling it; keep the capitals.
     */
    private String Direction;
    private String ExpiryDate;
    /**
     * LimitOrderPrice and StopOrderPrice stay null when the reply carries no such element, so null
     * means absent rather than zero.
     */
    private String LimitOrderPrice;
    private String Market;
    private String Message;
    private String OrderID;
    private String OrderMode;
    private String OrderPriceMode;
    private String OrderType;
    private String Stake;
    /**
     * Status arrives as raw text here, unlike the int Status in SignalDPOrderResponse, so callers
     * compare strings rather than numbers.
     */
    private String Status;
    private String StopOrderPrice;

    public String getDirection() {
        return Direction;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public String getLimitOrderPrice() {
        return LimitOrderPrice;
    }

    public String getMarket() {
        return Market;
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

    public String getStake() {
        return Stake;
    }

    public String getStatus() {
        return Status;
    }

    public String getStopOrderPrice() {
        return StopOrderPrice;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public void setLimitOrderPrice(String limitOrderPrice) {
        LimitOrderPrice = limitOrderPrice;
    }

    public void setMarket(String market) {
        Market = market;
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

    public void setStake(String stake) {
        Stake = stake;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setStopOrderPrice(String stopOrderPrice) {
        StopOrderPrice = stopOrderPrice;
    }
}
