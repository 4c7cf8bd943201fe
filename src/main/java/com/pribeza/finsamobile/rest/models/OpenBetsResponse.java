/*
 * Holds the open bets of one response, read as repeated OpenBets elements directly under the root
 * and from the OpenBets key in JSON.
 */
package com.pribeza.finsamobile.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

public class OpenBetsResponse {

    @SerializedName("OpenBets")
    @ElementList(entry = "OpenBets", inline = true, required = false)
    ArrayList<OpenBet> OpenBets;

    public OpenBetsResponse(ArrayList<OpenBet> openBets) {
        OpenBets = openBets;
    }

    public OpenBetsResponse() {
    }

    /**
     * Never returns null: a missing list becomes an empty one stored in the field, so later calls
     * return that same list.
     */
    public ArrayList<OpenBet> getOpenBets() {
        if (OpenBets == null)
            OpenBets = new ArrayList<>();

        return OpenBets;
    }

    public void setOpenBets(ArrayList<OpenBet> openBets) {
        OpenBets = openBets;
    }
}
