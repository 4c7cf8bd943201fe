/*
 * Holds three text values from a response, bound by the explicit element names JSON, MarginCC and
 * MarginMC rather than by the lower-case field names; the JSON element arrives as one string left
 * for callers to parse.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Element;

public class OrderSimulateResponse {
    @Element(name = "JSON", required = false)
    private String json;

    @Element(name = "MarginCC", required = false)
    private String marginCC ;

    @Element(name = "MarginMC", required = false)
    private String marginMC ;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getMarginCC() {
        return marginCC;
    }

    public void setMarginCC(String marginCC) {
        this.marginCC = marginCC;
    }

    public String getMarginMC() {
        return marginMC;
    }

    public void setMarginMC(String marginMC) {
        this.marginMC = marginMC;
    }
}
