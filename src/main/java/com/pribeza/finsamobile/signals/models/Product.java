package com.pribeza.finsamobile.signals.models;

import com.google.gson.annotations.SerializedName;

/**
 * The product a signal is about; the screens show its name.
 */
public class Product {

    @SerializedName("name")
    private String name;

    public String getName() {
        return name;
    }
}
