/*
 * Maps one record from an XML reply onto public fields, each an optional element whose name is the
 * field name. Simple XML fills the fields directly through the annotations, and the getters and
 * setters read and write those same fields, so a value set either way is seen both ways. Every
 * field except Status is text, so prices, times and IDs reach callers unparsed.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Element;

public class SignalDPOrderResponse {
    @Element(required = false)
    public String ClosePositionID;
    /**
     * CreationTime and TriggerTime keep the raw text of the reply; no date format is applied here.
     */
    @Element(required = false)
    public String CreationTime;
    @Element(required = false)
    public String Direction;
    @Element(required = false)
    public String LimitOrderPrice;
    @Element(required = false)
    public String MarketID;
    @Element(required = false)
    public String MarketQuoteID;
    @Element(required = false)
    public String Message;
    @Element(required = false)
    public String Name;
    @Element(required = false)
    public String NewAmend;
    @Element(required = false)
    public String OpenClose;
    @Element(required = false)
    public String PositionID;
    /**
     * StakeBalance and the price fields below are strings, so a caller doing arithmetic must parse
     * them and handle null for a missing element.
     */
    @Element(required = false)
    public String StakeBalance;
    /**
     * Status is the only numeric field: when the element is missing it stays at the int default 0,
     * so a reply without Status looks the same as one with Status 0, while the text field StatusID
     * stays null in that case.
     */
    @Element(required = false)
    public int Status;
    @Element(required = false)
    public String StatusID;
    @Element(required = false)
    public String StopOrderPrice;
    @Element(required = false)
    public String TargetPrice;
    @Element(required = false)
    public String TriggerPrice;
    @Element(required = false)
    public String TriggerTime;

    public String getClosePositionID() {
        return ClosePositionID;
    }

    public String getCreationTime() {
        return CreationTime;
    }

    public String getDirection() {
        return Direction;
    }

    public String getLimitOrderPrice() {
        return LimitOrderPrice;
    }

    public String getMarketID() {
        return MarketID;
    }

    public String getMarketQuoteID() {
        return MarketQuoteID;
    }

    public String getMessage() {
        return Message;
    }

    public String getName() {
        return Name;
    }

    public String getNewAmend() {
        return NewAmend;
    }

    public String getOpenClose() {
        return OpenClose;
    }

    public String getPositionID() {
        return PositionID;
    }

    public String getStakeBalance() {
        return StakeBalance;
    }

    public int getStatus() {
        return Status;
    }

    public String getStatusID() {
        return StatusID;
    }

    public String getStopOrderPrice() {
        return StopOrderPrice;
    }

    public String getTargetPrice() {
        return TargetPrice;
    }

    public String getTriggerPrice() {
        return TriggerPrice;
    }

    public String getTriggerTime() {
        return TriggerTime;
    }

    public void setClosePositionID(String closePositionID) {
        ClosePositionID = closePositionID;
    }

    public void setCreationTime(String creationTime) {
        CreationTime = creationTime;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public void setLimitOrderPrice(String limitOrderPrice) {
        LimitOrderPrice = limitOrderPrice;
    }

    public void setMarketID(String marketID) {
        MarketID = marketID;
    }

    public void setMarketQuoteID(String marketQuoteID) {
        MarketQuoteID = marketQuoteID;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setNewAmend(String newAmend) {
        NewAmend = newAmend;
    }

    public void setOpenClose(String openClose) {
        OpenClose = openClose;
    }

    public void setPositionID(String positionID) {
        PositionID = positionID;
    }

    public void setStakeBalance(String stakeBalance) {
        StakeBalance = stakeBalance;
    }

    /**
     * setStatus takes an int to match the field, so code copying from the string StatusID must
     * parse it first.
     */
    public void setStatus(int status) {
        Status = status;
    }

    public void setStatusID(String statusID) {
        StatusID = statusID;
    }

    public void setStopOrderPrice(String stopOrderPrice) {
        StopOrderPrice = stopOrderPrice;
    }

    public void setTargetPrice(String targetPrice) {
        TargetPrice = targetPrice;
    }

    public void setTriggerPrice(String triggerPrice) {
        TriggerPrice = triggerPrice;
    }

    public void setTriggerTime(String triggerTime) {
        TriggerTime = triggerTime;
    }
}
