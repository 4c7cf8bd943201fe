/*
 * Maps one flat XML reply of order fields onto a plain Java object through the Simple XML
 * framework. Each private field is bound by @Element to the element whose name equals the field
 * name exactly. Every binding is optional, so an element missing from the reply leaves its field
 * null. All values stay as raw text, including prices, stakes, IDs and the Is-prefixed flags, and
 * no getter parses, trims or defaults anything, so callers do the conversion and the null checks.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Element;

/**
 * Simple builds instances through the implicit no-argument constructor and writes the annotated
 * fields by reflection, so the setters below take no part in parsing. A constructor with arguments
 * would need a no-argument one beside it unless its parameters were annotated too.
 */
public class InsertOpenOrderResponse {
	
	/**
	 * No name is given in the annotation, so renaming a field changes the XML element it is read
	 * from; the capitalised field names must match the reply's element names letter for letter.
	 */
	@Element(required = false)
	private String Direction;
	
	@Element(required = false)
	private String ExpiryDate;
	
	@Element(required = false)
	private String GSLDis;
	
	@Element(required = false)
	private String IDOID;
	
	/**
	 * Flags such as this one are strings, not booleans: the reply's text is kept as is, so checks
	 * compare that text, and null means the element was absent.
	 */
	@Element(required = false)
	private String IDOIsGuarantee;
	
	/**
	 * The IDO-prefixed fields are separate elements from their unprefixed counterparts, such as
	 * LimitOrderPrice below. Setting one never updates the other, and the reply may fill either,
	 * both or neither.
	 */
	@Element(required = false)
	private String IDOLimitOrderPrice;
	
	@Element(required = false)
	private String IDOOrderMode;
	
	@Element(required = false)
	private String IDOOrderModeID;
	
	@Element(required = false)
	private String IDOStopOrderPrice;
	
	@Element(required = false)
	private String IDOTradeModeID;
	
	@Element(required = false)
	private String IsForceOpen;
	
	@Element(required = false)
	private String IsGSLPercent;
	
	@Element(required = false)
	private String IsGuarantee;
	
	/**
	 * Prices are held as text in the reply's own formatting. A caller turning one into a number
	 * must handle null, since Double.parseDouble and Integer.parseInt both throw on a null
	 * argument.
	 */
	@Element(required = false)
	private String LimitOrderPrice;
	
	@Element(required = false)
	private String Market;
	
	@Element(required = false)
	private String MarketID;
	
	/**
	 * Message and Status are ordinary optional elements here, unlike LoginResponse where Status is
	 * required, so a reply without a Status still parses and leaves this field null.
	 */
	@Element(required = false)
	private String Message;
	
	@Element(required = false)
	private String MinOpenOrderDisTicks;
	
	@Element(required = false)
	private String OrderID;
	
	@Element(required = false)
	private String OrderMode;
	
	@Element(required = false)
	private String OrderPriceMode;
	
	@Element(required = false)
	private String OrderType;
	
	@Element(required = false)
	private String QuoteID;
	
	@Element(required = false)
	private String Stake;
	
	@Element(required = false)
	private String Status;
	
	@Element(required = false)
	private String StopOrderPrice;
	
	@Element(required = false)
	private String TradeMode;
	
    /**
     * Each getter returns its field directly, so it yields null for any element the reply omitted
     * and never substitutes a default.
     */
    public String getDirection ()
    {
        return Direction;
    }
    
    public String getExpiryDate ()
    {
        return ExpiryDate;
    }
    
    public String getGSLDis ()
    {
        return GSLDis;
    }
    
    public String getIDOID ()
    {
        return IDOID;
    }
    
    public String getIDOIsGuarantee ()
    {
        return IDOIsGuarantee;
    }
    
    public String getIDOLimitOrderPrice ()
    {
        return IDOLimitOrderPrice;
    }
    
    public String getIDOOrderMode ()
    {
        return IDOOrderMode;
    }
    
    public String getIDOOrderModeID ()
    {
        return IDOOrderModeID;
    }
    
    public String getIDOStopOrderPrice ()
    {
        return IDOStopOrderPrice;
    }
    
    public String getIDOTradeModeID ()
    {
        return IDOTradeModeID;
    }
    
    public String getIsForceOpen ()
    {
        return IsForceOpen;
    }
    
    public String getIsGSLPercent ()
    {
        return IsGSLPercent;
    }
    
    public String getIsGuarantee ()
    {
        return IsGuarantee;
    }
    
    public String getLimitOrderPrice ()
    {
        return LimitOrderPrice;
    }
    
    public String getMarket ()
    {
        return Market;
    }
    
    public String getMarketID ()
    {
        return MarketID;
    }
    
    public String getMessage ()
    {
        return Message;
    }
    
    public String getMinOpenOrderDisTicks ()
    {
        return MinOpenOrderDisTicks;
    }
    
    public String getOrderID ()
    {
        return OrderID;
    }
    
    public String getOrderMode ()
    {
        return OrderMode;
    }
    
    public String getOrderPriceMode ()
    {
        return OrderPriceMode;
    }
    
    public String getOrderType ()
    {
        return OrderType;
    }
    
    public String getQuoteID ()
    {
        return QuoteID;
    }
    
    public String getStake ()
    {
        return Stake;
    }
    
    public String getStatus ()
    {
        return Status;
    }
    
    public String getStopOrderPrice ()
    {
        return StopOrderPrice;
    }
    
    public String getTradeMode ()
    {
        return TradeMode;
    }
    
    /**
     * Each setter replaces one field with the given reference unchanged, null included. These only
     * matter when the object is built or edited in code, since parsing writes the fields directly.
     */
    public void setDirection (String Direction)
    {
        this.Direction = Direction;
    }
    
    public void setExpiryDate (String ExpiryDate)
    {
        this.ExpiryDate = ExpiryDate;
    }
    
    public void setGSLDis (String GSLDis)
    {
        this.GSLDis = GSLDis;
    }
    
    public void setIDOID (String IDOID)
    {
        this.IDOID = IDOID;
    }
    
    public void setIDOIsGuarantee (String IDOIsGuarantee)
    {
        this.IDOIsGuarantee = IDOIsGuarantee;
    }
    
    public void setIDOLimitOrderPrice (String IDOLimitOrderPrice)
    {
        this.IDOLimitOrderPrice = IDOLimitOrderPrice;
    }
    
    public void setIDOOrderMode (String IDOOrderMode)
    {
        this.IDOOrderMode = IDOOrderMode;
    }
    
    public void setIDOOrderModeID (String IDOOrderModeID)
    {
        this.IDOOrderModeID = IDOOrderModeID;
    }
    
    public void setIDOStopOrderPrice (String IDOStopOrderPrice)
    {
        this.IDOStopOrderPrice = IDOStopOrderPrice;
    }
    
    public void setIDOTradeModeID (String IDOTradeModeID)
    {
        this.IDOTradeModeID = IDOTradeModeID;
    }
    
    public void setIsForceOpen (String IsForceOpen)
    {
        this.IsForceOpen = IsForceOpen;
    }
    
    public void setIsGSLPercent (String IsGSLPercent)
    {
        this.IsGSLPercent = IsGSLPercent;
    }
    
    public void setIsGuarantee (String IsGuarantee)
    {
        this.IsGuarantee = IsGuarantee;
    }
    
    public void setLimitOrderPrice (String LimitOrderPrice)
    {
        this.LimitOrderPrice = LimitOrderPrice;
    }
    
    public void setMarket (String Market)
    {
        this.Market = Market;
    }
    
    public void setMarketID (String MarketID)
    {
        this.MarketID = MarketID;
    }
    
    public void setMessage (String Message)
    {
        this.Message = Message;
    }
    
    public void setMinOpenOrderDisTicks (String MinOpenOrderDisTicks)
    {
        this.MinOpenOrderDisTicks = MinOpenOrderDisTicks;
    }
    
    public void setOrderID (String OrderID)
    {
        this.OrderID = OrderID;
    }
    
    public void setOrderMode (String OrderMode)
    {
        this.OrderMode = OrderMode;
    }
    
    public void setOrderPriceMode (String OrderPriceMode)
    {
        this.OrderPriceMode = OrderPriceMode;
    }
    
    public void setOrderType (String OrderType)
    {
        this.OrderType = OrderType;
    }
    
    public void setQuoteID (String QuoteID)
    {
        this.QuoteID = QuoteID;
    }
    
    public void setStake (String Stake)
    {
        this.Stake = Stake;
    }
    
    public void setStatus (String Status)
    {
        this.Status = Status;
    }
    
    public void setStopOrderPrice (String StopOrderPrice)
    {
        this.StopOrderPrice = StopOrderPrice;
    }
    
    /**
     * TradeMode is an element independent of IDOTradeModeID; changing one here leaves the other as
     * it was.
     */
    public void setTradeMode (String TradeMode)
    {
        this.TradeMode = TradeMode;
    }
}
