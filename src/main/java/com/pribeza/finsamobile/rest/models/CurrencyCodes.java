/*
 * Holds a list of currency code strings, each read from an inline element named string, plus an
 * unbound map for extra name/value pairs.
 */
package com.pribeza.finsamobile.rest.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;

public class CurrencyCodes {

    /**
     * Starts as an empty list, so getString returns an empty list, not null, until setString
     * replaces it.
     */
    @ElementList(inline=true, entry="string")
    private List<String> currencies = new ArrayList<>();

    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    public List<String> getString() {
        return currencies;
    }

    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public void setString(List<String> currencies) {
        this.currencies = currencies;
    }
}
