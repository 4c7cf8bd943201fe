/*
 * Holds a market's ID, name and numeric profit/loss, and orders itself against OpenBet objects,
 * not against other headers, by market name.
 */
package com.pribeza.finsamobile.rest.models;

public class OpenBetHeader implements Comparable<OpenBet> {
    
    private long MarketID;

    
    private String Market;

    
    private double ProfitLoss;

    /**
     * Plain String order of this Market against the bet's getMarket(): a header for Gold against a
     * bet on Silver gives a negative result.
     */
    @Override
    public int compareTo(OpenBet o) {
        return Market.compareTo(o.getMarket());
    }

    public long getMarketID() {
        return MarketID;
    }

    public void setMarketID(long marketID) {
        MarketID = marketID;
    }

    public String getMarket() {
        return Market;
    }



    public void setMarket(String market) {
        Market = market;
    }

    public double getProfitLoss() {
        return ProfitLoss;
    }

    public void setProfitLoss(double profitLoss) {
        ProfitLoss = profitLoss;
    }
}
