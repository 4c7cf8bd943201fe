/*
 * Declares the remote calls the mobile client makes to its trading server, each a Retrofit
 * form-encoded POST whose path is resolved against the base URL of the Retrofit instance that
 * implements this interface. Each parameter becomes one form field under its @Field key, and the
 * reply body is converted into the type named in the returned Call. login is the only method
 * without an SID field, so every other call needs a session ID from the caller first. Five
 * operations have a twin ending in Simulate that posts the same form keys but parses into
 * TradeRequestSimulateResponse. Nothing is sent until the returned Call is executed or enqueued,
 * and a Call runs at most once, so retries need clone().
 */
package com.pribeza.finsamobile.rest.services;

import com.pribeza.finsamobile.rest.models.AccountSummaryCFDResponse;
import com.pribeza.finsamobile.rest.models.AccountSummaryResponse;
import com.pribeza.finsamobile.rest.models.AmendPositionResponse;
import com.pribeza.finsamobile.rest.models.ClientLoginInformation;
import com.pribeza.finsamobile.rest.models.ClientWebOptionInfoResponse;
import com.pribeza.finsamobile.rest.models.DeleteOrderResponse;
import com.pribeza.finsamobile.rest.models.HistoryListResponse;
import com.pribeza.finsamobile.rest.models.InsertOpenOrderResponse;
import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.rest.models.LogoutClientResponse;
import com.pribeza.finsamobile.rest.models.Market;
import com.pribeza.finsamobile.rest.models.MarketInfo;
import com.pribeza.finsamobile.rest.models.MarketListResponse;
import com.pribeza.finsamobile.rest.models.OpenBetsResponse;
import com.pribeza.finsamobile.rest.models.OpenOrderResponse;
import com.pribeza.finsamobile.rest.models.PollReferralResponse;
import com.pribeza.finsamobile.rest.models.Response;
import com.pribeza.finsamobile.rest.models.ResultResponse;
import com.pribeza.finsamobile.rest.models.TradeRequest;
import com.pribeza.finsamobile.rest.models.TradeRequestSimulateResponse;
import com.pribeza.finsamobile.rest.models.TradeResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit builds the implementation, so no method here has a body. Boxed parameters (String,
 * Boolean) that are null are left out of the form, while primitive boolean and int parameters are
 * always sent as their text, such as "false" or "0".
 */
public interface ApiService {
    /**
     * Posts credentials plus client IP, secure code and language to LoginClient. Unlike every
     * other method it sends no SID, so it is the call that can run before a session exists. Its
     * result type LoginResponse is also the type insertPriceAlert and amendPriceAlert parse into,
     * so changing that model affects all three.
     */
    @POST("LoginClient")
    @FormUrlEncoded
    Call<LoginResponse> login(
            @Field("LoginID") String clientID,
            @Field("Password") String password,
            @Field("IP") String IP,
            @Field("SecureCode") String secureCode,
            @Field("LanguageID") String languageID
    );

    /**
     * Ends the session named by SID. It also sends the login ID and IP, so the caller must supply
     * the same identity used at login.
     */
    @POST("LogoutClient")
    @FormUrlEncoded
    Call<LogoutClientResponse> logout(
            @Field("SID") String sID,
            @Field("LoginID") String loginID,
            @Field("IP")  String IP,
            @Field("LanguageID") String languageID
    );

    /**
     * Fetches the account summary for one session, with figures requested in the given currency
     * code and messages in the given language.
     */
    @POST("GetAccountSummary")
    @FormUrlEncoded
    Call<AccountSummaryResponse> getAccountSummary(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID
    );

    /**
     * Same three form keys as getAccountSummary but a different endpoint and the separate
     * AccountSummaryCFDResponse type, so the two replies cannot share a converter target.
     */
    @POST("GetAccountSummaryCFD")
    @FormUrlEncoded
    Call<AccountSummaryCFDResponse> getAccountSummaryCFD(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID
    );

    /**
     * Fetches the popular-market list for the session. It shares MarketListResponse with
     * getPopularMarketListCFD, so both endpoints must return the same shape.
     */
    @POST("GetPopularMarket2")
    @FormUrlEncoded
    Call<MarketListResponse> getPopularMarketList(
            @Field("SID") String sID,
            @Field("LanguageID") String languageID
    );

    /**
     * CFD counterpart of getPopularMarketList, with identical keys and result type but the
     * GetPopularMarketCFD2 path.
     */
    @POST("GetPopularMarketCFD2")
    @FormUrlEncoded
    Call<MarketListResponse> getPopularMarketListCFD(
            @Field("SID") String sID,
            @Field("LanguageID") String languageID
    );

    /**
     * Looks up one market by its MarketID string and parses the reply directly into MarketInfo,
     * with no wrapper response type.
     */
    @POST("GetMarketInfo")
    @FormUrlEncoded
    Call<MarketInfo> getMarketInfo(
            @Field("SID") String sID,
            @Field("MarketID") String marketID,
            @Field("LanguageID") String languageID
    );

    /**
     * Returns the full Market model for one MarketID. The CFD variant below posts the same keys
     * and parses into the same Market type.
     */
    @POST("GetMarketDetailsWithMarketID")
    @FormUrlEncoded
    Call<Market> getMarketDetailsWithMarketID(
            @Field("SID") String sID,
            @Field("MarketID") String marketID,
            @Field("LanguageID") String languageID
    );

    /**
     * Identical to getMarketDetailsWithMarketID except for the endpoint path.
     */
    @POST("GetMarketDetailsWithMarketIDCFD")
    @FormUrlEncoded
    Call<Market> getMarketDetailsWithMarketIDCFD(
            @Field("SID") String sID,
            @Field("MarketID") String marketID,
            @Field("LanguageID") String languageID
    );

    /**
     * Opens a position at a quoted price. Price, stake and the order prices are passed as
     * preformatted strings, so the caller controls their number format. The five flags are
     * primitive booleans and are always sent as "true" or "false", even when the caller has no
     * opinion.
     */
    @POST("InsertOpenPosition3")
    @FormUrlEncoded
    Call<TradeResponse> insertOpenPosition3(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("MarketID") String marketID,
            @Field("QuoteID") String quoteID,
            @Field("Price") String price,
            @Field("Stake") String stake,
            @Field("TradeType") String tradeType,
            @Field("TradeMode") String tradeMode,
            @Field("HasClosingOrder") boolean hasClosingOrder,
            @Field("IsGuarantee") boolean isGuarantee,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("TrailingPoint") String trailingPoint,
            @Field("IsKaazingFeed") boolean isKaazingFeed,
            @Field("IsMobile") boolean isMobile,
            @Field("Key") String key
    );

    /**
     * Posts the same twenty form keys as insertOpenPosition3 to a simulate endpoint. Its flags are
     * boxed Booleans, so passing null drops that key from the form entirely instead of sending
     * "false".
     */
    @POST("InsertOpenPositionSimulate")
    @FormUrlEncoded
    Call<TradeRequestSimulateResponse> insertOpenPositionSimulate(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("MarketID") String marketID,
            @Field("QuoteID") String quoteID,
            @Field("Price") String price,
            @Field("Stake") String stake,
            @Field("TradeType") String tradeType,
            @Field("TradeMode") String tradeMode,
            @Field("HasClosingOrder") Boolean hasClosingOrder,
            @Field("IsGuarantee") Boolean isGuarantee,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("TrailingPoint") String trailingPoint,
            @Field("IsKaazingFeed") Boolean isKaazingFeed,
            @Field("IsMobile") Boolean isMobile,
            @Field("Key") String key
    );

    /**
     * Places a closing order against ClosePositionID. The key here is IsGuaranteed, where the
     * open-position calls use IsGuarantee, so the spelling must match what each endpoint reads. It
     * uses MarketQuoteID rather than the QuoteID key of the position calls.
     */
    @POST("InsertCloseOrder")
    @FormUrlEncoded
    Call<TradeResponse> insertCloseOrder(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("MarketID") String marketID,
            @Field("MarketQuoteID") String marketQuoteID,
            @Field("TradeMode") String tradeMode,
            @Field("OrderStake") String orderStake,
            @Field("IsGuaranteed") Boolean isGuaranteed,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("TrailingPoint") String trailingPoint,
            @Field("ClosePositionID") String closePositionID
    );

    /**
     * Simulate twin of insertCloseOrder. TrailingPoint is an int here, so it is always sent, as
     * "0" when unset, whereas the real call takes a String that can be omitted with null.
     */
    @POST("InsertCloseOrderSimulate")
    @FormUrlEncoded
    Call<TradeRequestSimulateResponse> insertCloseOrderSimulate(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("MarketID") String marketID,
            @Field("MarketQuoteID") String marketQuoteID,
            @Field("TradeMode") String tradeMode,
            @Field("OrderStake") String orderStake,
            @Field("IsGuaranteed") Boolean isGuaranteed,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("TrailingPoint") int trailingPoint,
            @Field("ClosePositionID") String closePositionID
    );

    /**
     * Closes an existing position by PositionID at a quoted price and stake. The reply is parsed
     * into TradeRequest, the same type acceptQuotePrice returns, rather than TradeResponse.
     */
    @POST("InsertClosePosition3")
    @FormUrlEncoded
    Call<TradeRequest> insertClosePosition3(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("MarketID") String marketID,
            @Field("PositionID") String positionID,
            @Field("QuoteID") String quoteID,
            @Field("Price") String price,
            @Field("Stake") String stake,
            @Field("TradeMode") String tradeMode,
            @Field("IsKaazingFeed") boolean isKaazingFeed,
            @Field("IsMobile") boolean isMobile,
            @Field("Key") String key
    );

    /**
     * Simulate twin of insertClosePosition3 with the same twelve keys. The boxed Boolean flags may
     * be null, which omits them from the form.
     */
    @POST("InsertClosePositionSimulate")
    @FormUrlEncoded
    Call<TradeRequestSimulateResponse> insertClosePositionSimulate(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("MarketID") String marketID,
            @Field("PositionID") String positionID,
            @Field("QuoteID") String quoteID,
            @Field("Price") String price,
            @Field("Stake") String stake,
            @Field("TradeMode") String tradeMode,
            @Field("IsKaazingFeed") Boolean isKaazingFeed,
            @Field("IsMobile") Boolean isMobile,
            @Field("Key") String key
    );

    /**
     * Lists the session's open bets in the requested currency and language.
     */
    @POST("GetOpenBets")
    @FormUrlEncoded
    Call<OpenBetsResponse> getOpenBets(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID
    );

    /**
     * Lists the session's open orders, with the same three keys as getOpenBets but a separate
     * result type.
     */
    @POST("GetOpenOrders")
    @FormUrlEncoded
    Call<OpenOrderResponse> getOpenOrders(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID
    );

    /**
     * Creates a working order with optional attached order settings. hasIfDoneOrder and
     * idoIsGuarantee are primitives and always sent, while the IDO mode and price strings can be
     * null and then disappear from the form.
     */
    @POST("InsertOpenOrder")
    @FormUrlEncoded
    Call<InsertOpenOrderResponse> insertOpenOrder(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("TradeType") String tradeType,
            @Field("MarketID") String marketID,
            @Field("MarketQuoteID") String marketQuoteID,
            @Field("TradeMode") String tradeMode,
            @Field("OrderStake") String orderStake,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("HasIfDoneOrder") boolean hasIfDoneOrder,
            @Field("IDOIsGuarantee") boolean idoIsGuarantee,
            @Field("IDOOrderModeID") String idoOrderModeID,
            @Field("IDOLimitOrderPrice") String idoLimitOrderPrice,
            @Field("IDOStopOrderPrice") String idoStopOrderPrice
    );

    /**
     * Same eighteen keys as insertOpenOrder in the same order, plus TrailingPoint, posted to
     * InsertOpenOrder2. Both parse into InsertOpenOrderResponse.
     */
    @POST("InsertOpenOrder2")
    @FormUrlEncoded
    Call<InsertOpenOrderResponse> insertOpenOrder2(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("TradeType") String tradeType,
            @Field("MarketID") String marketID,
            @Field("MarketQuoteID") String marketQuoteID,
            @Field("TradeMode") String tradeMode,
            @Field("OrderStake") String orderStake,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("HasIfDoneOrder") boolean hasIfDoneOrder,
            @Field("IDOIsGuarantee") boolean idoIsGuarantee,
            @Field("IDOOrderModeID") String idoOrderModeID,
            @Field("IDOLimitOrderPrice") String idoLimitOrderPrice,
            @Field("IDOStopOrderPrice") String idoStopOrderPrice,
            @Field("TrailingPoint") String trailingPoint
    );

    /**
     * Cancels one order by OrderID. The key is OrderID with a capital O, unlike deletePriceAlert,
     * which uses orderID.
     */
    @POST("DeleteClientOrder")
    @FormUrlEncoded
    Call<DeleteOrderResponse> deleteClientOrder(
            @Field("SID") String sID,
            @Field("OrderID") String orderID,
            @Field("LanguageID") String languageID
    );

    /**
     * Simulate twin of deleteClientOrder, posting the identical three keys.
     */
    @POST("DeleteClientOrderSimulate")
    @FormUrlEncoded
    Call<TradeRequestSimulateResponse> deleteClientOrderSimulate(
            @Field("SID") String sID,
            @Field("OrderID") String orderID,
            @Field("LanguageID") String languageID
    );

    /**
     * Asks whether the session holds the given subscription. The body is converted straight to
     * Boolean, so the configured converter must accept a bare true or false reply.
     */
    @POST("IsSubscribedToPlan")
    @FormUrlEncoded
    Call<Boolean> getIsSubscribedToPlan(
            @Field("SID") String sID,
            @Field("SubscriptionID") String subsID
    );

    /**
     * Fetches one page of transaction history for a span of days. Days and PageNum are strings, so
     * the caller formats them, for example "30" and "1".
     */
    @POST("GetTransactionHistory2")
    @FormUrlEncoded
    Call<HistoryListResponse> getAccountHistory(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("TransType") String transType,
            @Field("Days") String days,
            @Field("PageNum") String pageNum,
            @Field("LanguageID") String languageID
    );

    /**
     * Date-range form of getAccountHistory. StartDate and EndDate are sent as given, so their
     * format must match what the server parses, and it returns the same HistoryListResponse.
     */
    @POST("GetTransactionHistoryByDateRange")
    @FormUrlEncoded
    Call<HistoryListResponse> getTransactionHistoryByDateRange(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("TransType") String transType,
            @Field("StartDate") String startDate,
            @Field("EndDate") String endDate,
            @Field("LanguageID") String languageID
    );

    /**
     * Posts to InitNode and reads the body as a plain String, which needs a converter that can
     * produce String.
     */
    @POST("InitNode")
    @FormUrlEncoded
    Call<String> initNode(
            @Field("SID") String sID,
            @Field("LanguageID") String languageID
    );

    /**
     * Fetches login details for the current session as ClientLoginInformation.
     */
    @POST("GetClientLoginInformation")
    @FormUrlEncoded
    Call<ClientLoginInformation> getClientLoginInformation(
            @Field("SID") String sID,
            @Field("LanguageID") String languageID
    );

    /**
     * Returns a chart address as a bare String for one market and quote.
     */
    @POST("GetChartURL")
    @FormUrlEncoded
    Call<String> getChartURL(
            @Field("SID") String sID,
            @Field("MarketID") String marketID,
            @Field("MarketQuoteID") String marketQuoteID,
            @Field("LanguageID") String languageID
    );

    /**
     * Same keys and String result as getChartURL, but posted to the GetChartURLV2 path.
     */
    @POST("GetChartURLV2")
    @FormUrlEncoded
    Call<String> getChartURLV2(
            @Field("SID") String sID,
            @Field("MarketID") String marketID,
            @Field("MarketQuoteID") String marketQuoteID,
            @Field("LanguageID") String languageID
    );

    /**
     * Saves per-currency trading defaults. Every flag, including IsAlwayHedge and IsOneClick, is a
     * String, so the caller chooses the exact text sent. The keys keep the spelling "Alway", and
     * renaming them would change the form the server receives.
     */
    @POST("SaveClientWebOption")
    @FormUrlEncoded
    Call<Response> saveClientWebOption(
            @Field("SID") String sID,
            @Field("TradeTypeID") String tradeTypeID,
            @Field("CurrencyCode") String currencyCode,
            @Field("OptionType") String optionType,
            @Field("DefaultStake") String defaultStake,
            @Field("IsAlwayHedge") String isAlwayHedge,
            @Field("IsAlwayGuarantee") String isAlwayGuarantee,
            @Field("IsOneClick") String isOneClick,
            @Field("StopTypeID") String stopTypeID,
            @Field("TradeOrderTypeID") String tradeOrderTypeID
    );

    /**
     * Reads the saved trading defaults for one trade type and market.
     */
    @POST("GetClientWebOptionInfo")
    @FormUrlEncoded
    Call<ClientWebOptionInfoResponse> getClientWebOptionInfo(
            @Field("SID") String sID,
            @Field("TradeTypeID") String tradeTypeID,
            @Field("LanguageID") String languageID,
            @Field("MarketID") String marketID
    );

    /**
     * Changes an existing open order by OrderID. Unlike insertOpenOrder, every IDO value here,
     * including IDOIsGuarantee, is a String, and IDOAction is passed to say what happens to the
     * attached order.
     */
    @POST("AmendOpenOrder")
    @FormUrlEncoded
    Call<ResultResponse> amendOpenOrder(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("OrderID") String orderID,
            @Field("OrderStake") String orderStake,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("IDOAction") String idoAction,
            @Field("IDOIsGuarantee") String idoIsGuarantee,
            @Field("IDOOrderModeID") String idoOrderModeID,
            @Field("IDOLimitOrderPrice") String idoLimitOrderPrice,
            @Field("IDOStopOrderPrice") String idoStopOrderPrice
    );

    /**
     * Same fifteen keys as amendOpenOrder plus TrailingPoint, posted to AmendOpenOrder2, and it
     * returns the same ResultResponse.
     */
    @POST("AmendOpenOrder2")
    @FormUrlEncoded
    Call<ResultResponse> amendOpenOrder2(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("OrderID") String orderID,
            @Field("OrderStake") String orderStake,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("IDOAction") String idoAction,
            @Field("IDOIsGuarantee") String idoIsGuarantee,
            @Field("IDOOrderModeID") String idoOrderModeID,
            @Field("IDOLimitOrderPrice") String idoLimitOrderPrice,
            @Field("IDOStopOrderPrice") String idoStopOrderPrice,
            @Field("TrailingPoint") String trailingPoint
    );

    /**
     * Changes a closing order. It identifies the target by OrderID along with Market, ExpiryDate
     * and Direction strings, and OrderGuaranteed is a String rather than a Boolean.
     */
    @POST("AmendCloseOrder")
    @FormUrlEncoded
    Call<AmendPositionResponse> amendCloseOrder(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("Market") String market,
            @Field("ExpiryDate") String expiryDate,
            @Field("Direction") String direction,
            @Field("OrderID") String orderID,
            @Field("OrderStake") String orderStake,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("TrailingPoint") String trailingPoint,
            @Field("OrderGuaranteed") String orderGuaranteed
    );

    /**
     * Simulate twin of amendCloseOrder. TrailingPoint is an int, so a value is always posted,
     * whereas amendCloseOrder takes a String that null removes.
     */
    @POST("AmendCloseOrderSimulate")
    @FormUrlEncoded
    Call<TradeRequestSimulateResponse> amendCloseOrderSimulate(
            @Field("SID") String sID,
            @Field("CurrencyCode") String currencyCode,
            @Field("LanguageID") String languageID,
            @Field("Market") String market,
            @Field("ExpiryDate") String expiryDate,
            @Field("Direction") String direction,
            @Field("OrderID") String orderID,
            @Field("OrderStake") String orderStake,
            @Field("OrderModeID") String orderModeID,
            @Field("OrderTypeID") String orderTypeID,
            @Field("OrderPriceModeID") String orderPriceModeID,
            @Field("LimitOrderPrice") String limitOrderPrice,
            @Field("StopOrderPrice") String stopOrderPrice,
            @Field("TrailingPoint") int trailingPoint,
            @Field("OrderGuaranteed") String orderGuaranteed
    );

    /**
     * Accepts a quoted price for a referral. The keys referralID and marketID are
     * lowercase-initial, unlike MarketID elsewhere, and form keys are sent exactly as written.
     */
    @POST("AcceptQuotePrice")
    @FormUrlEncoded
    Call<TradeRequest> acceptQuotePrice(
            @Field("SID") String sID,
            @Field("referralID") String referralID,
            @Field("LanguageID") String languageID,
            @Field("marketID") String marketID
    );

    /**
     * Checks the state of a referral using the same four keys as acceptQuotePrice. It returns
     * PollReferralResponse, so a caller can poll repeatedly, building a fresh Call each time.
     */
    @POST("PollReferral")
    @FormUrlEncoded
    Call<PollReferralResponse> pollReferral(
            @Field("SID") String sID,
            @Field("referralID") String referralID,
            @Field("LanguageID") String languageID,
            @Field("marketID") String marketID
    );

    /**
     * Adds one market to the watchlist named by Name, returning the generic Response model.
     */
    @POST("AddWatchlist")
    @FormUrlEncoded
    Call<Response> addWatchlist(
            @Field("SID") String sID,
            @Field("Name") String name,
            @Field("MarketID") String marketID
    );

    /**
     * Removes one market from the named watchlist, with the same keys and result type as
     * addWatchlist.
     */
    @POST("RemoveWatchlist")
    @FormUrlEncoded
    Call<Response> removeWatchlist(
            @Field("SID") String sID,
            @Field("Name") String name,
            @Field("MarketID") String marketID
    );

    /**
     * Renames a watchlist from OldName to NewName. The result type is Void, so any reply body is
     * discarded and only the HTTP outcome is available.
     */
    @POST("RenameWatchlist")
    @FormUrlEncoded
    Call<Void> renameWatchlist(
            @Field("SID") String sID,
            @Field("OldName") String oldName,
            @Field("NewName") String newName
    );

    /**
     * Creates a price alert. Apart from SID, LanguageID and the IDO keys, every key starts
     * lowercase, and hasIfDoneOrder is a String here where insertOpenOrder sends a primitive
     * boolean.
     */
    @POST("InsertPriceAlert")
    @FormUrlEncoded
    Call<LoginResponse> insertPriceAlert(
            @Field("SID") String sID,
            @Field("LanguageID") String languageID,
            @Field("currencyCode") String currencyCode,
            @Field("tradeType") String tradeType,
            @Field("marketID") String marketID,
            @Field("marketQuoteID") String marketQuoteID,
            @Field("tradeModeID") String tradeModeID,
            @Field("orderStake") String orderStake,
            @Field("orderModeID") String orderModeID,
            @Field("orderTypeID") String orderTypeID,
            @Field("orderPriceModeID") String orderPriceModeID,
            @Field("limitOrderPrice") String limitOrderPrice,
            @Field("stopOrderPrice") String stopOrderPrice,
            @Field("hasIfDoneOrder") String hasIfDoneOrder,
            @Field("IDOIsGuarantee") String idoIsGuarantee,
            @Field("IDOOrderModeID") String idoOrderModeID,
            @Field("IDOLimitOrderPrice") String idoLimitOrderPrice,
            @Field("IDOStopOrderPrice") String idoStopOrderPrice
    );

    /**
     * Changes the alert identified by alertID, using the same lowercase-initial keys as
     * insertPriceAlert and IDOAction to direct the attached order.
     */
    @POST("AmendPriceAlert")
    @FormUrlEncoded
    Call<LoginResponse> amendPriceAlert(
            @Field("SID") String sID,
            @Field("LanguageID") String languageID,
            @Field("alertID") String alertID,
            @Field("orderStake") String orderStake,
            @Field("orderModeID") String orderModeID,
            @Field("orderTypeID") String orderTypeID,
            @Field("orderPriceModeID") String orderPriceModeID,
            @Field("limitOrderPrice") String limitOrderPrice,
            @Field("stopOrderPrice") String stopOrderPrice,
            @Field("IDOAction") String idoAction,
            @Field("IDOIsGuarantee") String idoIsGuarantee,
            @Field("IDOOrderModeID") String idoOrderModeID,
            @Field("IDOLimitOrderPrice") String idoLimitOrderPrice,
            @Field("IDOStopOrderPrice") String idoStopOrderPrice
    );

    /**
     * Deletes a price alert. The identifier is sent under the key orderID, not alertID as in
     * amendPriceAlert, so callers pass the alert's ID in that field.
     */
    @POST("DeletePriceAlert")
    @FormUrlEncoded
    Call<Response> deletePriceAlert(
            @Field("SID") String sID,
            @Field("LanguageID") String languageID,
            @Field("orderID") String orderID
    );

}
