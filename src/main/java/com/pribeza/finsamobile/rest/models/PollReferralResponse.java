/*
 * Holds the result of one poll: a countdown in seconds, market and referral ids, an offered price,
 * an int status with a message, and an optional nested TradeRequest. Every element is optional.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Element;

public class PollReferralResponse {

    /**
     * An absent element gives 0, indistinguishable from a real countdown of 0.
     */
    @Element(required = false)
    private int CountDownSec;
    @Element(required = false)
    private String MarketID;
    @Element(required = false)
    private String Message;
    /**
     * Absent numbers stay 0.0, so a missing offer price looks the same as an offer of 0.
     */
    @Element(required = false)
    private double OfferPrice;
    @Element(required = false)
    private String ReferralID;
    /**
     * Int here, while OpeningOrder keeps Status as text.
     */
    @Element(required = false)
    private int Status;

    /**
     * Null when the element is absent; the field shares its type's name, which Java resolves by
     * context.
     */
    @Element(required = false)
    private TradeRequest TradeRequest;

    public TradeRequest getTradeRequest() {
        return TradeRequest;
    }

    public void setTradeRequest(TradeRequest TradeRequest) {
        this.TradeRequest = TradeRequest;
    }

    public int getCountDownSec() {
        return CountDownSec;
    }

    public void setCountDownSec(int countDownSec) {
        CountDownSec = countDownSec;
    }

    public String getMarketID() {
        return MarketID;
    }

    public void setMarketID(String marketID) {
        MarketID = marketID;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public double getOfferPrice() {
        return OfferPrice;
    }

    public void setOfferPrice(double offerPrice) {
        OfferPrice = offerPrice;
    }

    public String getReferralID() {
        return ReferralID;
    }

    public void setReferralID(String referralID) {
        ReferralID = referralID;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }
}
