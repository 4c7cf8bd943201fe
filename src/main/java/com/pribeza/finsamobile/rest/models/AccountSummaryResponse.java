/*
 * Holds one account summary read from XML by Simple. Each private field is bound to a child
 * element with exactly the same name, capitals included, so renaming a field changes the element
 * it reads. Every element is optional and unknown elements are skipped, so a partial reply still
 * parses and absent values stay null. All values stay as raw strings, including balances, margins
 * and percentages, and callers must do any number handling.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict=false the parser skips elements this class does not declare instead of failing on
 * them.
 */
@Root(strict=false)
public class AccountSummaryResponse {

    /**
     * Because this element and every other one here has required=false, a missing tag leaves its
     * field null rather than throwing, so any getter can return null.
     */
    @Element(required = false)
    private String Status;

    @Element(required = false)
    private String Symbol;

    @Element(required = false)
    private String VariationMarginRequired;

    @Element(required = false)
    private String SessionID;

    @Element(required = false)
    private String OpenPL;

    @Element(required = false)
    private String InitialMargin;

    @Element(required = false)
    private String CreditAllocation;

    @Element(required = false)
    private String WaivedInitialMarginLimit;

    @Element(required = false)
    private String CurrencySymbol;

    @Element(required = false)
    private String AccountPosition;

    @Element(required = false)
    private String FundedPercentageString;

    /**
     * Kept as a string, so a formatted balance comes back exactly as sent, with no parsing or
     * rounding.
     */
    @Element(required = false)
    private String AccountBalance;

    public String getAccountBalance() {
        return AccountBalance;
    }

    public String getAccountPosition() {
        return AccountPosition;
    }

    public String getCreditAllocation() {
        return CreditAllocation;
    }

    public String getCurrencySymbol() {
        return CurrencySymbol;
    }

    public String getFundedPercentageString() {
        return FundedPercentageString;
    }

    public String getInitialMargin() {
        return InitialMargin;
    }

    public String getOpenPL() {
        return OpenPL;
    }

    public String getSessionID() {
        return SessionID;
    }

    public String getStatus() {
        return Status;
    }

    public String getSymbol() {
        return Symbol;
    }

    public String getVariationMarginRequired() {
        return VariationMarginRequired;
    }

    public String getWaivedInitialMarginLimit() {
        return WaivedInitialMarginLimit;
    }

    public void setAccountBalance(String accountBalance) {
        AccountBalance = accountBalance;
    }

    public void setAccountPosition(String accountPosition) {
        AccountPosition = accountPosition;
    }

    public void setCreditAllocation(String creditAllocation) {
        CreditAllocation = creditAllocation;
    }

    public void setCurrencySymbol(String currencySymbol) {
        CurrencySymbol = currencySymbol;
    }

    public void setFundedPercentageString(String fundedPercentageString) {
        FundedPercentageString = fundedPercentageString;
    }

    public void setInitialMargin(String initialMargin) {
        InitialMargin = initialMargin;
    }

    public void setOpenPL(String openPL) {
        OpenPL = openPL;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setSymbol(String symbol) {
        Symbol = symbol;
    }

    public void setVariationMarginRequired(String variationMarginRequired) {
        VariationMarginRequired = variationMarginRequired;
    }

    public void setWaivedInitialMarginLimit(String waivedInitialMarginLimit) {
        WaivedInitialMarginLimit = waivedInitialMarginLimit;
    }
}
