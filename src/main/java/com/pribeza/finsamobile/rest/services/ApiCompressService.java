/*
 * Retrofit interface that posts the SID, TradeTypeID and LanguageID form fields to
 * GetAllMarketCompress and lets the converter parse the reply as a GetAllMarketResponse.
 */
package com.pribeza.finsamobile.rest.services;

import com.pribeza.finsamobile.rest.models.GetAllMarketResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiCompressService {
    @FormUrlEncoded
    @POST("GetAllMarketCompress")
    Call<GetAllMarketResponse> getAllMarketCompress(@Field("SID") String sid, @Field("TradeTypeID") String tradeType, @Field("LanguageID") String languageID);
}
