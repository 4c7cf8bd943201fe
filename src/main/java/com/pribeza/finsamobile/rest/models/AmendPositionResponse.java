/*
 * Binds the XML reply to a position amendment with Simple. Each field maps to the element named in
 * its annotation, and one optional type attribute is read from the root element. Unknown elements
 * are ignored and all values stay as strings. Status is the only element that must be present, and
 * every other field is null when its element is absent.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class AmendPositionResponse {

    @Element(name = "Direction", required=false)
    private String Direction;

    @Element(name = "ExpiryDate", required=false)
    private String ExpiryDate;

    /**
     * The limit price, stop price and stake are raw strings, so a caller must parse them before
     * comparing them or doing any arithmetic.
     */
    @Element(name = "LimitOrderPrice", required=false)
    private String LimitOrderPrice;

    @Element(name = "Market", required=false)
    private String Market;

    @Element(name = "Message", required=false)
    private String Message;

    @Element(name = "OrderID", required=false)
    private String OrderID;

    @Element(name = "OrderMode", required=false)
    private String OrderMode;

    @Element(name = "OrderPriceMode", required=false)
    private String OrderPriceMode;

    @Element(name = "OrderType", required=false)
    private String OrderType;

    @Element(name = "Stake", required=false)
    private String Stake;

    /**
     * This is the only element here without required=false, so a reply without a Status element
     * makes deserialization fail instead of leaving the field null.
     */
    @Element(name = "Status")
    private String Status;

    @Element(name = "StopOrderPrice", required=false)
    private String StopOrderPrice;

    /**
     * Read from an attribute on the root element, not from a child element, and optional. The
     * lowercase field name matches the attribute name given in the annotation.
     */
    @Attribute(name = "type", required=false)
    private String type;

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

    public String getType() {
        return type;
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

    public void setType(String type) {
        this.type = type;
    }
}
