package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * Both values are raw strings, read as optional XML elements of the same names.
 */
@Default(value = DefaultType.FIELD, required = false)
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
