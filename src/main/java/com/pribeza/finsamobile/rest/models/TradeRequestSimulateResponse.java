/*
 * Reads a reply whose commission, margin, notional and pip figures come in pairs of CC and MC
 * elements, plus a JSON text element. Simple XML converts each figure to a double or int while
 * reading, and the accessors pass those values through unchanged.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false makes Simple XML skip any element in the reply that has no matching field,
 * instead of failing the read.
 */
@Root(strict = false)
public class TradeRequestSimulateResponse {

    /**
     * Element names are given explicitly, so the lowercase Java field names can change without
     * changing the XML names such as CommCC.
     */
    @Element(name = "CommCC", required = false)
    private double commCC;
    @Element(name = "CommMC", required = false)
    private double commMC;
    @Element(name = "JSON", required = false)
    private String json;
    @Element(name = "MarginCC", required = false)
    private double marginCC;
    @Element(name = "MarginMC", required = false)
    private double marginMC;
    /**
     * A missing element leaves its number at 0 or 0.0, so zero in any of these fields may mean the
     * element was absent.
     */
    @Element(name = "NotionalCC", required = false)
    private int notionalCC;
    @Element(name = "NotionalMC", required = false)
    private int notionalMC;
    @Element(name = "PipCC", required = false)
    private double pipCC;
    @Element(name = "PipMC", required = false)
    private double pipMC;

    public double getCommCC() {
        return commCC;
    }

    public double getCommMC() {
        return commMC;
    }

    public String getJson() {
        return json;
    }

    public double getMarginCC() {
        return marginCC;
    }

    public double getMarginMC() {
        return marginMC;
    }

    public int getNotionalCC() {
        return notionalCC;
    }

    public int getNotionalMC() {
        return notionalMC;
    }

    public double getPipCC() {
        return pipCC;
    }

    public double getPipMC() {
        return pipMC;
    }

    public void setCommCC(double commCC) {
        this.commCC = commCC;
    }

    public void setCommMC(double commMC) {
        this.commMC = commMC;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public void setMarginCC(double marginCC) {
        this.marginCC = marginCC;
    }

    public void setMarginMC(double marginMC) {
        this.marginMC = marginMC;
    }

    public void setNotionalCC(int notionalCC) {
        this.notionalCC = notionalCC;
    }

    public void setNotionalMC(int notionalMC) {
        this.notionalMC = notionalMC;
    }

    public void setPipCC(double pipCC) {
        this.pipCC = pipCC;
    }

    public void setPipMC(double pipMC) {
        this.pipMC = pipMC;
    }
}
