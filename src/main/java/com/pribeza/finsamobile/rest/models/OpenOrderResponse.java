/*
 * Holds the opening orders of one response, read as repeated OpeningOrder elements under the root
 * or from the OpeningOrder JSON key.
 */
package com.pribeza.finsamobile.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class OpenOrderResponse {

    @SerializedName("OpeningOrder")
    @ElementList(entry = "OpeningOrder", inline = true, required = false)
    ArrayList<OpeningOrder> openingOrder;

    /**
     * Replaces a missing list with an empty one kept in the field, so it never returns null.
     */
    public ArrayList<OpeningOrder> getOpeningOrder() {
        if (openingOrder == null)
            openingOrder = new ArrayList<>();
        return openingOrder;
    }

    public void setOpeningOrders(ArrayList<OpeningOrder> openingOrder) {
        this.openingOrder = openingOrder;
    }
}
