/*
 * Stores one price alert as a Realm database object. Extending RealmObject makes Realm persist
 * each private field, and the getter and setter pairs are how other code reads and writes those
 * values. Prices and times are kept as strings, so nothing here compares, orders or does
 * arithmetic on them.
 */
package com.pribeza.finsamobile.rest.models;

import io.realm.RealmObject;

public class AlertInfo extends RealmObject {

    private String AlertID;
    /**
     * AlertPrice and TriggerPrice are both text, so a caller must parse them before comparing a
     * trigger against an alert price.
     */
    private String AlertPrice;
    private String AlertStatus;
    /**
     * CreationTime and TriggerTime are plain strings, so sorting alerts by them sorts text, not
     * moments in time.
     */
    private String CreationTime;
    private String Market;
    private String MarketID;
    private String MarketQuoteID;
    private String Message;
    /**
     * This is the only primitive field, so it reads as 0 until set while each String field reads
     * as null. It is kept apart from the string fields StatusID and AlertStatus.
     */
    private int Status;
    private String StatusID;
    private String TradeModeID;
    private String TriggerPrice;
    private String TriggerTime;

    public String getAlertID() {
        return AlertID;
    }

    public void setAlertID(String alertID) {
        this.AlertID = alertID;
    }

    public String getAlertPrice() {
        return AlertPrice;
    }

    public void setAlertPrice(String alertPrice) {
        this.AlertPrice = alertPrice;
    }

    public String getAlertStatus() {
        return AlertStatus;
    }

    public void setAlertStatus(String alertStatus) {
        this.AlertStatus = alertStatus;
    }

    public String getCreationTime() {
        return CreationTime;
    }

    public void setCreationTime(String creationTime) {
        this.CreationTime = creationTime;
    }

    public String getMarket() {
        return Market;
    }

    public void setMarket(String market) {
        this.Market = market;
    }

    public String getMarketID() {
        return MarketID;
    }

    public void setMarketID(String marketID) {
        this.MarketID = marketID;
    }

    public String getMarketQuoteID() {
        return MarketQuoteID;
    }

    public void setMarketQuoteID(String marketQuoteID) {
        this.MarketQuoteID = marketQuoteID;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        this.Message = message;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        this.Status = status;
    }

    public String getStatusID() {
        return StatusID;
    }

    public void setStatusID(String statusID) {
        this.StatusID = statusID;
    }

    public String getTradeModeID() {
        return TradeModeID;
    }

    public void setTradeModeID(String tradeModeID) {
        this.TradeModeID = tradeModeID;
    }

    public String getTriggerPrice() {
        return TriggerPrice;
    }

    public void setTriggerPrice(String triggerPrice) {
        this.TriggerPrice = triggerPrice;
    }

    public String getTriggerTime() {
        return TriggerTime;
    }

    public void setTriggerTime(String triggerTime) {
        this.TriggerTime = triggerTime;
    }

}
