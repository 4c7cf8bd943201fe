/*
 * Reads the client's web trading options from XML with Simple: default stakes and stake limits as
 * BigDecimal, several yes/no trade settings as booleans, and two integer type ids. Every element
 * is required, so a reply missing any of them fails to parse instead of falling back to defaults,
 * and unknown elements are ignored. Getters and setters pass values through unchanged, and no
 * bounds are applied between the minimum, maximum and default stakes here.
 */
package com.pribeza.finsamobile.rest.models;

import java.math.BigDecimal;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class ClientWebOptionInfoResponse {

    /**
     * BigDecimal keeps the stake exactly as written in the XML text, so a value such as 0.1 is not
     * turned into a binary approximation the way a double would be.
     */
    @Element(name = "CFDDefaultStake")
    private BigDecimal CFDDefaultStake;

    @Element(name = "DealDefaultStake")
    private BigDecimal DealDefaultStake;

    /**
     * Parsed from the element text into a primitive boolean. A primitive cannot hold null, so the
     * field has a definite value once parsing succeeds.
     */
    @Element(name = "IsDealAlwayGuarantee")
    private boolean IsDealAlwayGuarantee;

    @Element(name = "IsDealAlwayHedge")
    private boolean IsDealAlwayHedge;

    @Element(name = "IsOneClickTrade")
    private boolean IsOneClickTrade;

    @Element(name = "IsOrderAlwayGuarantee")
    private boolean IsOrderAlwayGuarantee;

    @Element(name = "IsOrderAlwayHedge")
    private boolean IsOrderAlwayHedge;

    @Element(name = "OrderDefaultStake")
    private BigDecimal OrderDefaultStake;

    /**
     * Primitive int parsed from the element text, so text that is not an integer makes
     * deserialization fail.
     */
    @Element(name = "StopTypeID")
    private int StopTypeID;

    @Element(name = "TradeOrderTypeID")
    private int TradeOrderTypeID;

    @Element(name = "WebMaxStake")
    private BigDecimal WebMaxStake;

    @Element(name = "WebMinStake")
    private BigDecimal WebMinStake;

    public BigDecimal getCFDDefaultStake() {
        return CFDDefaultStake;
    }

    public BigDecimal getDealDefaultStake() {
        return DealDefaultStake;
    }

    public BigDecimal getOrderDefaultStake() {
        return OrderDefaultStake;
    }

    public int getStopTypeID() {
        return StopTypeID;
    }

    public int getTradeOrderTypeID() {
        return TradeOrderTypeID;
    }

    public BigDecimal getWebMaxStake() {
        return WebMaxStake;
    }

    public BigDecimal getWebMinStake() {
        return WebMinStake;
    }

    public boolean isDealAlwayGuarantee() {
        return IsDealAlwayGuarantee;
    }

    public boolean isDealAlwayHedge() {
        return IsDealAlwayHedge;
    }

    public boolean isOneClickTrade() {
        return IsOneClickTrade;
    }

    public boolean isOrderAlwayGuarantee() {
        return IsOrderAlwayGuarantee;
    }

    public boolean isOrderAlwayHedge() {
        return IsOrderAlwayHedge;
    }

    public void setCFDDefaultStake(BigDecimal CFDDefaultStake) {
        this.CFDDefaultStake = CFDDefaultStake;
    }

    public void setDealAlwayGuarantee(boolean dealAlwayGuarantee) {
        IsDealAlwayGuarantee = dealAlwayGuarantee;
    }

    public void setDealAlwayHedge(boolean dealAlwayHedge) {
        IsDealAlwayHedge = dealAlwayHedge;
    }

    public void setDealDefaultStake(BigDecimal dealDefaultStake) {
        DealDefaultStake = dealDefaultStake;
    }

    public void setOneClickTrade(boolean oneClickTrade) {
        IsOneClickTrade = oneClickTrade;
    }

    public void setOrderAlwayGuarantee(boolean orderAlwayGuarantee) {
        IsOrderAlwayGuarantee = orderAlwayGuarantee;
    }

    public void setOrderAlwayHedge(boolean orderAlwayHedge) {
        IsOrderAlwayHedge = orderAlwayHedge;
    }

    public void setOrderDefaultStake(BigDecimal orderDefaultStake) {
        OrderDefaultStake = orderDefaultStake;
    }

    public void setStopTypeID(int stopTypeID) {
        StopTypeID = stopTypeID;
    }

    public void setTradeOrderTypeID(int tradeOrderTypeID) {
        TradeOrderTypeID = tradeOrderTypeID;
    }

    public void setWebMaxStake(BigDecimal webMaxStake) {
        WebMaxStake = webMaxStake;
    }

    public void setWebMinStake(BigDecimal webMinStake) {
        WebMinStake = webMinStake;
    }
}
