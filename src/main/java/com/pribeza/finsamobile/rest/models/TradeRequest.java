/*
 * Describes a trade as optional XML elements named after its fields; it is built by calling the
 * setters and written out by Simple XML. No field is required, so a request may carry only the
 * elements that a given action needs. TradeResponse has every one of these fields under the same
 * names, so a reply can be read with the same element names.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

@Default(value = DefaultType.FIELD, required = false)
public class TradeRequest {
    /**
     * CloseBets is the only field that is not text, so it maps to a nested element rather than a
     * text value.
     */
    private CloseBet CloseBets;
    private String Direction;
    private String ExpiryDate;
    /**
     * JSON is carried as a single text value; this class does not parse or check its contents.
     */
    private String JSON;
    private String Market;
    private String MarketID;
    private String Message;
    private String PositionID;
    private String Price;
    private String ReferralID;
    private String Stake;
    private String Status;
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

    public String getMarket() {
        return Market;
    }

    public String getMarketID() {
        return MarketID;
    }

    public String getMessage() {
        return Message;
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
     * The parameter has the same name as the field, so this. is needed here, unlike in the other
     * setters.
     */
    public void setJSON(String JSON) {
        this.JSON = JSON;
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

    public void setTradeStatus(String tradeStatus) {
        TradeStatus = tradeStatus;
    }
}
