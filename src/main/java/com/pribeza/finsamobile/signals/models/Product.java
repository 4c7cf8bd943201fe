package com.pribeza.finsamobile.signals.models;

import com.google.gson.annotations.SerializedName;

/**
 * The instrument a signal is about, as the signal feed names it.
 */
public class Product {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
