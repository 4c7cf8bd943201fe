/*
 * Holds one market as both a Realm-stored record and a Simple XML binding, so a parsed XML
 * response can be saved without conversion. Simple XML fills each annotated field from the XML
 * element with the same name, capital first letter included. Because strict is false, unknown
 * elements are skipped. Because required is false, a missing element leaves the field's
 * initializer value in place. Most values stay as strings, so callers convert numbers themselves.
 * The users link is never read from XML and is filled only through setUsers or getUsers.
 */
package com.pribeza.finsamobile.rest.models

import io.realm.RealmList
import io.realm.RealmObject

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * The class is open and has a no-argument constructor because Realm builds subclasses of model
 * classes and Simple XML creates an instance before it sets any fields.
 */
@Root(strict = false)
open class Market : RealmObject() {
    /**
     * The field: target puts the annotation on the Java backing field, so parsing writes this
     * field directly instead of calling setMarketID. An absent element leaves 0.
     */
    @field:Element(required = false)
    private var MarketID: Long = 0

    @field:Element(required = false)
    private var Arrow: String? = null

    /**
     * Starts as the text "0" rather than null, so a response without this element still gives
     * getBetPer a value.
     */
    @field:Element(required = false)
    private var BetPer: String? = "0"

    /**
     * Starts as an empty string, so a missing element gives getMarketName an empty string, not
     * null; Ask, DisplayBetPer and Bid behave the same way.
     */
    @field:Element(required = false)
    private var MarketName: String? = ""

    @field:Element(required = false)
    private var Ask: String? = ""

    @field:Element(required = false)
    private var DisplayBetPer: String? = ""

    @field:Element(required = false)
    private var High: String? = null

    /**
     * The element text is converted to Int during parsing, and 0 remains when the element is
     * missing.
     */
    @field:Element(required = false)
    private var IsFavorite: Int = 0

    @field:Element(required = false)
    private var Order: Int = 0

    @field:Element(required = false)
    private var Low: String? = null

    @field:Element(required = false)
    private var DailyChange: String? = null

    @field:Element(required = false)
    private var Status: String? = null

    /**
     * Stays false when the element is absent.
     */
    @field:Element(required = false)
    private var Subscription: Boolean = false

    @field:Element(required = false)
    private var Margin: String? = null

    @field:Element(required = false)
    private var GSLCharge: String? = null

    @field:Element(required = false)
    private var GSLDis: String? = null

    @field:Element(required = false)
    private var Message: String? = null

    @field:Element(required = false)
    private var Bid: String? = ""

    @field:Element(required = false)
    private var OpenTradeRate: String? = null

    @field:Element(required = false)
    private var CloseTradeRate: String? = null

    @field:Element(required = false)
    private var ExchangeID: String? = null

    @field:Element(required = false)
    private var TradeRateType: String? = null

    @field:Element(required = false)
    private var SuperGroupID: String? = null

    @field:Element(required = false)
    private var MarketTradingType: Int = 0

    @field:Element(required = false)
    private var Spread: String? = null

    @field:Element(required = false)
    private var TradeOnWeb: String? = null

    @field:Element(required = false)
    private var Tradable: String? = null

    @field:Element(required = false)
    private var AtQuoteAtMarket: String? = null

    @field:Element(required = false)
    private var IsInPortfolio: String? = null

    @field:Element(required = false)
    private var IsGSLPercent: String? = null

    @field:Element(required = false)
    private var IsGSLChargePercent: String? = null

    /**
     * Starts as the text "1" when the element is absent; it is a string, so a caller that needs a
     * number converts it.
     */
    @field:Element(required = false)
    private var PrcGenDecimalPlaces: String? = "1"

    @field:Element(required = false)
    private var MarginType: String? = null

    @field:Element(required = false)
    private var MinCloseTradeRate: String? = null

    @field:Element(required = false)
    private var MinOpenTradeRate: String? = null

    @field:Element(required = false)
    private var MinOpenOrderDisTicks: String? = null

    @field:Element(required = false)
    private var MinCloseOrderDisTicks: String? = null

    @field:Element(required = false)
    private var AllowGtdsStops: String? = null

    @field:Element(required = false)
    private var TradeStartTime: String? = null

    @field:Element(required = false)
    private var PrcGenFractionalPrice: String? = ""

    @field:Element(required = false)
    private var ForceOpen: String? = null

    /**
     * Kept separately from MarketID and left at 0 when the element is missing.
     */
    @field:Element(required = false)
    private var QuoteID: Long = 0

    @field:Element(required = false)
    private var EncryptedMessage: String? = ""

    @field:Element(required = false)
    private var Currency: String? = null

    /**
     * Has no Element annotation, so Simple XML never reads it; Realm stores it as a to-many link
     * to User objects. It starts as an empty RealmList, so an unmanaged instance has a list to add
     * to before it is saved.
     */
    private var users: RealmList<User> = RealmList()

    /**
     * The private fields are reached only through these getters and setters. Each setter takes a
     * non-null value, so none of them can put a string field back to null. The getters stay
     * nullable because parsing or an initializer can leave null.
     */
    fun getQuoteID(): Long {
        return QuoteID
    }

    /**
     * As with every setter here, calling this on an object that Realm already manages must happen
     * inside a write transaction.
     */
    fun setQuoteID(quoteID: Long) {
        QuoteID = quoteID
    }

    fun getPrcGenFractionalPrice(): String? {
        return PrcGenFractionalPrice
    }

    fun setPrcGenFractionalPrice(prcGenFractionalPrice: String) {
        PrcGenFractionalPrice = prcGenFractionalPrice
    }

    fun getEncryptedMessage(): String? {
        return EncryptedMessage
    }

    fun setEncryptedMessage(encryptedMessage: String) {
        EncryptedMessage = encryptedMessage
    }

    fun getCurrency(): String? {
        return Currency
    }

    fun setCurrency(currency: String) {
        Currency = currency
    }

    fun getTradeStartTime(): String? {
        return TradeStartTime
    }

    fun setTradeStartTime(tradeStartTime: String) {
        TradeStartTime = tradeStartTime
    }

    fun getPrcGenDecimalPlaces(): String? {
        return PrcGenDecimalPlaces
    }

    fun setPrcGenDecimalPlaces(prcGenDecimalPlaces: String) {
        PrcGenDecimalPlaces = prcGenDecimalPlaces
    }

    fun getAllowGtdsStops(): String? {
        return AllowGtdsStops
    }

    fun setAllowGtdsStops(allowGtdsStops: String) {
        AllowGtdsStops = allowGtdsStops
    }

    /**
     * Returns 0 when the response had no MarketID element and no setter has run since.
     */
    fun getMarketID(): Long {
        return MarketID
    }

    fun setMarketID(marketID: Long) {
        this.MarketID = marketID
    }

    fun getArrow(): String? {
        return Arrow
    }

    fun setArrow(arrow: String) {
        this.Arrow = arrow
    }

    fun getBetPer(): String? {
        return BetPer
    }

    fun setBetPer(betPer: String) {
        this.BetPer = betPer
    }

    fun getAsk(): String? {
        return Ask
    }

    fun setAsk(ask: String) {
        this.Ask = ask
    }

    fun getHigh(): String? {
        return High
    }

    fun setHigh(high: String) {
        High = high
    }

    fun getIsFavorite(): Int {
        return IsFavorite
    }

    fun setIsFavorite(isFavorite: Int) {
        IsFavorite = isFavorite
    }

    fun getOrder(): Int {
        return Order
    }

    fun setOrder(order: Int) {
        Order = order
    }

    fun getLow(): String? {
        return Low
    }

    fun setLow(low: String) {
        Low = low
    }

    fun getDailyChange(): String? {
        return DailyChange
    }

    fun setDailyChange(dailyChange: String) {
        DailyChange = dailyChange
    }

    fun getStatus(): String? {
        return Status
    }

    fun setStatus(status: String) {
        this.Status = status
    }

    fun getSubscription(): Boolean {
        return Subscription
    }

    fun setSubscription(subscription: Boolean) {
        Subscription = subscription
    }

    fun getGSLCharge(): String? {
        return GSLCharge
    }

    /**
     * The parameter has the same name as the field, so this. is needed; without it the line would
     * try to assign the read-only parameter and would not compile.
     */
    fun setGSLCharge(GSLCharge: String) {
        this.GSLCharge = GSLCharge
    }

    fun getGSLDis(): String? {
        return GSLDis
    }

    /**
     * Needs this. for the same reason as setGSLCharge, because the parameter shadows the field.
     */
    fun setGSLDis(GSLDis: String) {
        this.GSLDis = GSLDis
    }

    fun getMarginType(): String? {
        return MarginType
    }

    fun setMarginType(marginType: String) {
        MarginType = marginType
    }

    fun getMinOpenTradeRate(): String? {
        return MinOpenTradeRate
    }

    fun setMinOpenTradeRate(minOpenTradeRate: String) {
        MinOpenTradeRate = minOpenTradeRate
    }

    fun getMinCloseTradeRate(): String? {
        return MinCloseTradeRate
    }

    fun setMinCloseTradeRate(minCloseTradeRate: String) {
        MinCloseTradeRate = minCloseTradeRate
    }

    fun getMinOpenOrderDisTicks(): String? {
        return MinOpenOrderDisTicks
    }

    fun setMinOpenOrderDisTicks(minOpenOrderDisTicks: String) {
        MinOpenOrderDisTicks = minOpenOrderDisTicks
    }

    fun getMinCloseOrderDisTicks(): String? {
        return MinCloseOrderDisTicks
    }

    fun setMinCloseOrderDisTicks(minCloseOrderDisTicks: String) {
        MinCloseOrderDisTicks = minCloseOrderDisTicks
    }

    fun getMargin(): String? {
        return Margin
    }

    fun setMargin(margin: String) {
        this.Margin = margin
    }

    fun getMessage(): String? {
        return Message
    }

    fun setMessage(message: String) {
        this.Message = message
    }

    fun getBid(): String? {
        return Bid
    }

    fun setBid(bid: String) {
        this.Bid = bid
    }

    fun getOpenTradeRate(): String? {
        return OpenTradeRate
    }

    fun setOpenTradeRate(openTradeRate: String) {
        OpenTradeRate = openTradeRate
    }

    fun getCloseTradeRate(): String? {
        return CloseTradeRate
    }

    fun setCloseTradeRate(closeTradeRate: String) {
        CloseTradeRate = closeTradeRate
    }

    fun getExchangeID(): String? {
        return ExchangeID
    }

    fun setExchangeID(exchangeID: String) {
        ExchangeID = exchangeID
    }

    fun getTradeRateType(): String? {
        return TradeRateType
    }

    fun setTradeRateType(tradeRateType: String) {
        TradeRateType = tradeRateType
    }

    fun getSuperGroupID(): String? {
        return SuperGroupID
    }

    fun setSuperGroupID(superGroupID: String) {
        SuperGroupID = superGroupID
    }

    fun getMarketTradingType(): Int {
        return MarketTradingType
    }

    fun setMarketTradingType(marketTradingType: Int) {
        MarketTradingType = marketTradingType
    }

    fun getSpread(): String? {
        return Spread
    }

    fun setSpread(spread: String) {
        Spread = spread
    }

    fun getTradeOnWeb(): String? {
        return TradeOnWeb
    }

    fun setTradeOnWeb(tradeOnWeb: String) {
        this.TradeOnWeb = tradeOnWeb
    }

    fun getTradable(): String? {
        return Tradable
    }

    fun setTradable(tradable: String) {
        this.Tradable = tradable
    }

    fun getAtQuoteAtMarket(): String? {
        return AtQuoteAtMarket
    }

    fun setAtQuoteAtMarket(atQuoteAtMarket: String) {
        AtQuoteAtMarket = atQuoteAtMarket
    }

    fun getIsInPortfolio(): String? {
        return IsInPortfolio
    }

    fun setIsInPortfolio(isInPortfolio: String) {
        IsInPortfolio = isInPortfolio
    }

    fun getIsGSLPercent(): String? {
        return IsGSLPercent
    }

    fun setIsGSLPercent(isGSLPercent: String) {
        IsGSLPercent = isGSLPercent
    }

    fun getIsGSLChargePercent(): String? {
        return IsGSLChargePercent
    }

    fun setIsGSLChargePercent(isGSLChargePercent: String) {
        IsGSLChargePercent = isGSLChargePercent
    }

    /**
     * Returns an empty string, not null, when the element was missing, because of the field's
     * initializer.
     */
    fun getMarketName(): String? {
        return MarketName
    }

    fun setMarketName(marketName: String) {
        MarketName = marketName
    }

    fun getDisplayBetPer(): String? {
        return DisplayBetPer
    }

    fun setDisplayBetPer(displayBetPer: String) {
        DisplayBetPer = displayBetPer
    }

    fun getForceOpen(): String? {
        return ForceOpen
    }

    fun setForceOpen(forceOpen: String) {
        ForceOpen = forceOpen
    }

    /**
     * Returns the list held by this object, so adding or removing a User changes this market's
     * links directly. On a managed object, such changes also need a write transaction.
     */
    fun getUsers(): RealmList<User> {
        return users
    }

    /**
     * Replaces the whole link list instead of merging into it, so any User entries in the old list
     * are dropped from this market.
     */
    fun setUsers(users: RealmList<User>) {
        this.users = users
    }
}
