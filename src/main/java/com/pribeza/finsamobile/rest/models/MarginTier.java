/*
 * Groups a tier name, notional value and percentage, all strings fixed by the constructor. There
 * are no setters, and no parsing or null checks are done.
 */
package com.pribeza.finsamobile.rest.models;

public class MarginTier {
    private String tierName;
    private String notionalValue;
    private String percentage;

    public MarginTier(String tierName, String notionalValue, String percentage) {
        this.tierName = tierName;
        this.notionalValue = notionalValue;
        this.percentage = percentage;
    }

    public String getNotionalValue() {
        return notionalValue;
    }

    public String getPercentage() {
        return percentage;
    }

    public String getTierName() {
        return tierName;
    }
}
