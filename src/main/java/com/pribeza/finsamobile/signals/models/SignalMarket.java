/*
 * Groups the Report, Product, Period and Group objects decoded from one market entry, along with
 * three string lists read from the BuyPhrase, SellPhrase and Phrase keys.
 */
package com.pribeza.finsamobile.signals.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SignalMarket {

    /**
     * These fields carry SerializedName but no Expose, so only a Gson instance built without
     * excludeFieldsWithoutExposeAnnotation fills them; with that option set, every field here
     * stays null.
     */
    @SerializedName("Report")
    private Report report;
    @SerializedName("Product")
    private Product product;
    @SerializedName("Period")
    private Period period;
    @SerializedName("Group")
    private Group group;
    /**
     * The lists start null and stay null when a key is absent; a JSON array of strings becomes a
     * list in the same order, so callers must null-check before iterating.
     */
    @SerializedName("BuyPhrase")
    private List<String> buyPhrase = null;
    @SerializedName("SellPhrase")
    private List<String> sellPhrase = null;
    @SerializedName("Phrase")
    private List<String> phrase = null;

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod(Period period) {
        this.period = period;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public List<String> getBuyPhrase() {
        return buyPhrase;
    }

    public void setBuyPhrase(List<String> buyPhrase) {
        this.buyPhrase = buyPhrase;
    }

    public List<String> getSellPhrase() {
        return sellPhrase;
    }

    public void setSellPhrase(List<String> sellPhrase) {
        this.sellPhrase = sellPhrase;
    }

    public List<String> getPhrase() {
        return phrase;
    }

    public void setPhrase(List<String> phrase) {
        this.phrase = phrase;
    }

}
