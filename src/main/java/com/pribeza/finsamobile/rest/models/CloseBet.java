package com.pribeza.finsamobile.rest.models;

/**
 * No XML annotations. Both values are raw strings and stay null until set.
 */
public class CloseBet {
    private String ClosedBet;
    private String PL;

    public String getClosedBet() {
        return ClosedBet;
    }

    public String getPL() {
        return PL;
    }

    public void setClosedBet(String closedBet) {
        ClosedBet = closedBet;
    }

    public void setPL(String PL) {
        this.PL = PL;
    }

}
