/*
 * Retrofit interface declaring the JSON API's form-encoded POST endpoints. Each method only builds
 * a Call, and no request is sent until the caller executes or enqueues it. Each path is resolved
 * against the base URL of the Retrofit instance that creates the service, and each @Field becomes
 * one form field. The two login methods take credentials, while every other call identifies the
 * session with an SID field alongside values such as LanguageID or TradeTypeID.
 */
package com.pribeza.finsamobile.rest.services;

import com.pribeza.finsamobile.rest.models.AlertInfo;
import com.pribeza.finsamobile.rest.models.GetAllMarketResponse;
import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.rest.models.LoyaltyPointModel;
import com.pribeza.finsamobile.rest.models.MarketBrief;
import com.pribeza.finsamobile.rest.models.MarketGroupInfo;
import com.pribeza.finsamobile.rest.models.Response;
import com.pribeza.finsamobile.rest.models.SignalDPOrderResponse;
import com.pribeza.finsamobile.rest.models.SubscriptionPlan;
import com.pribeza.finsamobile.rest.models.WatchlistInfo;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiJsonService {
    @FormUrlEncoded
    @POST("LoginClient2")
    Call<LoginResponse> login2(@Field("LoginID") String loginID, @Field("Password") String password, @Field("IP") String ip, @Field("SecureCode") String secureCode, @Field("LanguageID") String languageID);

    /**
     * Takes the same fields as login2 plus a Token field and posts them to LoginClient3 instead of
     * LoginClient2; both methods parse the reply as LoginResponse.
     */
    @FormUrlEncoded
    @POST("LoginClient3")
    Call<LoginResponse> login3(@Field("LoginID") String loginID, @Field("Password") String password, @Field("IP") String ip, @Field("SecureCode") String secureCode, @Field("LanguageID") String languageID, @Field("Token") String token);

    /**
     * The reply is declared as a plain String, so the Retrofit instance needs a converter that can
     * produce String bodies.
     */
    @FormUrlEncoded
    @POST("GetDailyReport")
    Call<String> getDailyReport(@Field("SID") String sid, @Field("LanguageID") String languageID, @Field("WhiteLabelID") String white_label_id);

    @FormUrlEncoded
    @POST("GetAllMarket")
    Call<GetAllMarketResponse> getAllMarket(@Field("SID") String sid, @Field("TradeTypeID") String tradeType, @Field("LanguageID") String languageID);

    /**
     * Posts the same fields as getAllMarket to GetAllMarketCompress but returns the raw
     * ResponseBody. The caller must decode it and close the body when done.
     */
    @FormUrlEncoded
    @POST("GetAllMarketCompress")
    Call<ResponseBody> getAllMarketCompress(@Field("SID") String sid, @Field("TradeTypeID") String tradeType, @Field("LanguageID") String languageID);

    /**
     * List replies come back as an ArrayList, which the converter fills from a JSON array.
     */
    @FormUrlEncoded
    @POST("GetClientWatchlist")
    Call<ArrayList<WatchlistInfo>> getClientWatchlist(@Field("SID") String sid, @Field("TradeTypeID") String tradeType);

    @FormUrlEncoded
    @POST("GetAllMarketInfo")
    Call<ArrayList<MarketBrief>> getAllMarketInfo(@Field("SID") String sid, @Field("TradeTypeID") String tradeType, @Field("LanguageID") String languageID);

    @FormUrlEncoded
    @POST("GetAllMarketGroupInfo")
    Call<ArrayList<MarketGroupInfo>> getAllMarketGroupInfo(@Field("SID") String sid, @Field("TradeTypeID") String tradeType, @Field("LanguageID") String languageID);

    @FormUrlEncoded
    @POST("GetClientSubscription")
    Call<ArrayList<SubscriptionPlan>> getClientSubscription(@Field("SID") String sid, @Field("LanguageID") String languageID);

    @FormUrlEncoded
    @POST("SubmitClientSubscription")
    Call<Response> submitClientSubscription(@Field("SID") String sid, @Field("LanguageID") String languageID, @Field("SubscriptionId") String SubscriptionId, @Field("CurrencyCode") String currencyCode, @Field("subscribe") String subscribe);

    @FormUrlEncoded
    @POST("GetClientLoyaltyPointCashValue")
    Call<LoyaltyPointModel> getClientLoyaltyPointCashValue(@Field("SID") String sid, @Field("LanguageID") String languageID, @Field("CurrencyCode") String currencyCode);

    /**
     * page is an int and is sent as its decimal text, while the start and end dates are sent as
     * the strings given.
     */
    @FormUrlEncoded
    @POST("GetPriceAlert")
    Call<ArrayList<AlertInfo>> getPriceAlert(@Field("SID") String sid, @Field("LanguageID") String languageID, @Field("AlertStatusID") String AlertStatusID, @Field("Page") int page, @Field("StartDate") String startDate, @Field("EndDate") String endDate);

    @FormUrlEncoded
    @POST("GetSignalDPOrder")
    Call<SignalDPOrderResponse> getSignalDPOrder(@Field("SID") String sid, @Field("LanguageID") String languageID, @Field("hashedID") String hashedID);
}
