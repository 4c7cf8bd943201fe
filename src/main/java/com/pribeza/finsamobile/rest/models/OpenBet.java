/*
 * Holds one open position as read from a response, with every field an optional element for Simple
 * XML and keyed by its own name for Gson unless @SerializedName lists a second accepted key.
 * Beyond plain accessors it derives values from the raw fields: a signed stake from Direction, a
 * market key from MarketID and QuoteID, a name and suffix split from Market at the first hyphen,
 * and a number parsed from the ProfitLoss text. Sorting uses QuoteID then Market, while equality
 * and hashing use PositionID alone, so the two need not agree.
 */
package com.pribeza.finsamobile.rest.models;

import com.google.gson.annotations.SerializedName;

import org.simpleframework.xml.Element;

public class OpenBet implements Comparable<OpenBet> {
    /**
     * An absent element leaves its field at the Java default (0, 0.0, false or null), so a missing
     * value cannot be told apart from a real zero or false.
     */
    @Element (required = false)
    private long MarketID;

    /**
     * First key in compareTo and the second number in getMarketKey.
     */
    @Element (required = false)
    private int QuoteID;

    /**
     * Gson accepts either ExpiryDate or ExpiryDateTime for this field and writes ExpiryDate; the
     * XML element is only ExpiryDate.
     */
    @SerializedName(value = "ExpiryDate", alternate = {"ExpiryDateTime"})
    @Element (required = false)
    private String ExpiryDate;

    @Element (required = false)
    private double CurrentPrice;


    /**
     * Only the exact text Buy counts as buying in getDirectionalStake; null, other spellings or
     * any other letter case all give a negative stake.
     */
    @Element (required = false)
    private String Direction;

    @Element (required = false)
    private double NotionalValue;

    @SerializedName(value = "Currency", alternate = {"CurrencyCode"})
    @Element (required = false)
    private String Currency;

    @Element (required = false)
    private double BetPer;

    @Element (required = false)
    private double IMR;

    @Element (required = false)
    private String TransactionDate;

    /**
     * Unsigned amount; getDirectionalStake adds the sign from Direction.
     */
    @Element (required = false)
    private double Stake;

    @Element (required = false)
    private boolean Tradable;

    @Element (required = false)
    private double OpeningPrice;

    @Element (required = false)
    private String OrderID;

    /**
     * Sole identity of a bet: equals and hashCode read nothing else.
     */
    @Element (required = false)
    private String PositionID;

    @Element (required = false)
    private String ReferenceNo;

    @Element (required = false)
    private String StopType;

    @Element (required = false)
    private String Message;

    @Element (required = false)
    private String Status;

    @Element (required = false)
    private String StopOrderPrice;

    @Element (required = false)
    private String LimitOrderPrice;

    @Element (required = false)
    private double CurrentBuyPrice;

    @Element (required = false)
    private double CurrentSellPrice;

    @Element (required = false)
    private int PrcGenFractionalPrice;

    @Element (required = false)
    private String GSLDis;

    /**
     * The annotation sits between the modifier and the type, which Java allows; it binds the same
     * way as on the other fields.
     */
    private   @Element (required = false)
    String Rate ;

    @Element (required = false)
    private String Symbol ;

    @Element (required = false)
    private int DecimalNum ;

    @Element (required = false)
    private boolean HasCloseOrder ;

    @Element (required = false)
    private String IsGSLPercent ;

    /**
     * The order is nested two levels deep, so reaching it takes
     * getOpenBetsOrder().getOpenBetsOrder(), and either level may be null when its element is
     * absent.
     */
    @Element (required = false)
    private OpenBetsOrderOuter OpenBetsOrder;

    @Element (required = false)
    private String MinCloseOrderDisTicks ;

    @Element (required = false)
    private int PrcGenDecimalPlaces ;





    /**
     * Accessors are isTotal and setTotal, but the element and Gson key stay IsTotal because they
     * follow the field name.
     */
    @Element (required = false)
    private boolean IsTotal = false;

    /**
     * Read from Market or MarketName; this text drives the second sort key and the hyphen split in
     * getMarketNameWithoutSuffix and getMarketSuffix.
     */
    @SerializedName(value = "Market", alternate = {"MarketName"})
    @Element (required = false)
    private  String Market ;

    /**
     * Kept as text, read from ProfitLoss or OpenPL; getProfitLossValue turns it into a number.
     */
    @SerializedName(value = "ProfitLoss", alternate = {"OpenPL"})
    @Element (required = false)
    private  String ProfitLoss ;

    /**
     * Ordering and equals use different fields, so two bets can compare as 0 and still be unequal,
     * or be equal and compare as nonzero.
     */
    @Override
    public int compareTo(OpenBet o) {
        // QuoteID ascending: 3 against 7 gives a negative result, so the bet with 3 sorts first.
        int idres = Integer.compare(QuoteID, o.QuoteID);
        if (idres != 0) return idres;

        // Ties on QuoteID fall back to String order of Market; when this bet has no Market the
        // pair counts as equal.
        if (Market != null) {
            return Market.compareTo(o.getMarket());
        }

        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // OpenBet.
        if (o == null || getClass() != o.getClass()) return false;

        OpenBet otherObj = (OpenBet) o;

        // A bet without a PositionID equals only itself through the identity check above, even
        // against another bet whose PositionID is also null.
        return  PositionID != null && PositionID.equals(otherObj.PositionID);
    }

    @Override
    public int hashCode() {
        // Matches equals: equal PositionIDs give equal hashes, and every bet without one hashes to
        // 0.
        if(PositionID!=null)
            return PositionID.hashCode();
        return 0;
    }

    public double getBetPer() {
        return BetPer;
    }

    public void setBetPer(double betPer) {
        BetPer = betPer;
    }

    public String getCurrency() {
        return Currency;
    }

    public void setCurrency(String currency) {
        Currency = currency;
    }

    public double getCurrentBuyPrice() {
        return CurrentBuyPrice;
    }

    public void setCurrentBuyPrice(double currentBuyPrice) {
        CurrentBuyPrice = currentBuyPrice;
    }

    public double getCurrentPrice() {
        return CurrentPrice;
    }

    public void setCurrentPrice(double currentPrice) {
        CurrentPrice = currentPrice;
    }

    public double getCurrentSellPrice() {
        return CurrentSellPrice;
    }

    public void setCurrentSellPrice(double currentSellPrice) {
        CurrentSellPrice = currentSellPrice;
    }

    public String getDirection() {
        return Direction;
    }

    public void setDirection(String direction) {
        Direction = direction;
    }

    public double getDirectionalStake() {
        // Stake 5 with Direction Buy gives 5; with Sell, null or anything else it gives -5.
        return "Buy".equals(Direction) ? Stake : -Stake;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public String getGSLDis() {
        return GSLDis;
    }

    public void setGSLDis(String GSLDis) {
        this.GSLDis = GSLDis;
    }

    public double getIMR() {
        return IMR;
    }

    public void setIMR(double IMR) {
        this.IMR = IMR;
    }

    public String getLimitOrderPrice() {
        return LimitOrderPrice;
    }

    public void setLimitOrderPrice(String limitOrderPrice) {
        LimitOrderPrice = limitOrderPrice;
    }

    public String getMarket() {
        return Market;
    }

    public void setMarket(String market) {
        Market = market;
    }

    public long getMarketID() {
        return MarketID;
    }

    public void setMarketID(long marketID) {
        MarketID = marketID;
    }

    /**
     * Joins the two ids with an underscore: MarketID 1200 and QuoteID 3 give 1200_3.
     */
    public String getMarketKey() {
        return String.format("%d_%d", MarketID, QuoteID);
    }

    /**
     * Returns the text before the first hyphen, trimmed: Gold - Dec gives Gold and A - B - C gives
     * A. A Market without a hyphen comes back whole but trimmed, and a null Market gives an empty
     * string.
     */
    public String getMarketNameWithoutSuffix() {

        if(getMarket()!=null && getMarket().contains("-"))
        {
            String[] markets = Market.split("-");
            return markets[0].trim() ;

        }
        else {
            if(getMarket()!=null)
                return getMarket().trim();
            else
                return "";
        }

    }

    /**
     * Returns only the second hyphen-separated piece, trimmed: Gold - Dec gives Dec and A - B - C
     * gives B, dropping C. No Market, no hyphen, or a hyphen only at the end (Gold-, whose
     * trailing empty piece split drops) gives an empty string.
     */
    public String getMarketSuffix() {

        if(getMarket()!=null && getMarket().contains("-"))
        {
            String[] markets = Market.split("-");
            if (markets.length>1 )
                return markets[1].trim();

            return "";

        }
        else {
            return "";
        }

    }



    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getMinCloseOrderDisTicks() {
        return MinCloseOrderDisTicks;
    }

    public void setMinCloseOrderDisTicks(String minCloseOrderDisTicks) {
        MinCloseOrderDisTicks = minCloseOrderDisTicks;
    }

    public double getNotionalValue() {
        return NotionalValue;
    }

    public void setNotionalValue(double notionalValue) {
        NotionalValue = notionalValue;
    }

    public double getOpeningPrice() {
        return OpeningPrice;
    }

    public void setOpeningPrice(double openingPrice) {
        OpeningPrice = openingPrice;
    }

    public int getQuoteID() {
        return QuoteID;
    }

    public void setQuoteID(int quoteID) {
        QuoteID = quoteID;
    }

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public String getPositionID() {
        return PositionID;
    }

    public void setPositionID(String positionID) {
        PositionID = positionID;
    }

    public String getReferenceNo() {
        return ReferenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        ReferenceNo = referenceNo;
    }

    public double getStake() {
        return Stake;
    }

    public void setStake(double stake) {
        Stake = stake;
    }

    public String getStopType() {
        return StopType;
    }

    public void setStopType(String stopType) {
        StopType = stopType;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public String getStopOrderPrice() {
        return StopOrderPrice;
    }

    public void setStopOrderPrice(String stopOrderPrice) {
        StopOrderPrice = stopOrderPrice;
    }

    public String getTransactionDate() {
        return TransactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        TransactionDate = transactionDate;
    }

    public int getPrcGenFractionalPrice() {
        return PrcGenFractionalPrice;
    }

    public void setPrcGenFractionalPrice(int prcGenFractionalPrice) {
        PrcGenFractionalPrice = prcGenFractionalPrice;
    }

    public int getPrcGenDecimalPlaces() {
        return PrcGenDecimalPlaces;
    }

    public void setPrcGenDecimalPlaces(int prcGenDecimalPlaces) {
        PrcGenDecimalPlaces = prcGenDecimalPlaces;
    }

    public boolean getTradable() {
        return Tradable;
    }

    public void setTradable(boolean tradable) {
        Tradable = tradable;
    }

    public boolean isTotal() {
        return IsTotal;
    }

    public void setTotal(boolean total) {
        IsTotal = total;
    }


    public String getRate() {
        return Rate;
    }

    public void setRate(String rate) {
        this.Rate = rate;
    }

    public String getSymbol() {
        return Symbol;
    }

    public void setSymbol(String Symbol) {
        this.Symbol = Symbol;
    }

    public int getDecimalNum() {
        return DecimalNum;
    }

    public void setDecimalNum(int PDecimalNumricingDecNum) {
        this.DecimalNum = PDecimalNumricingDecNum;
    }

    public boolean getHasCloseOrder() {
        return HasCloseOrder;
    }

    public void setHasCloseOrder(boolean HasCloseOrder) {
        this.HasCloseOrder = HasCloseOrder;
    }

    public String getIsGSLPercent() {
        return IsGSLPercent;
    }

    public void setIsGSLPercent(String IsGSLPercent) {
        this.IsGSLPercent = IsGSLPercent;
    }

    public OpenBetsOrderOuter getOpenBetsOrder() {
        return OpenBetsOrder;
    }

    public void setOpenBetsOrder(OpenBetsOrderOuter OpenBetsOrder) {
        this.OpenBetsOrder = OpenBetsOrder;
    }




    /**
     * Swaps every comma for a dot before parsing, so 12,5 gives 12.5, while 1,234.5 becomes
     * 1.234.5, fails to parse and gives 0.0. A null ProfitLoss throws inside the try and also
     * gives 0.0, so 0.0 may mean a real zero, a missing value or unreadable text.
     */
    public double getProfitLossValue()
    {
        try {
            return Double.parseDouble(ProfitLoss.replace(",","."));

        }
        catch (Exception e )
        {
            return 0.0;
        }

    }

    public String getProfitLoss() {
        return ProfitLoss;
    }

    public void setProfitLoss(String profitLoss) {
        ProfitLoss = profitLoss;
    }
}
