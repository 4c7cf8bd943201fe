/*
 * Receives the result of a client logout request and only logs it. A non-success response logs its
 * message as an error, while success and transport failure are logged under the "logout" tag.
 * Nothing is shown to the user.
 */
package com.pribeza.finsamobile;

import android.util.Log;

import com.pribeza.finsamobile.rest.models.LogoutClientResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class LogoutCallback implements Callback<LogoutClientResponse> {
    final MainActivity activity;

    LogoutCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<LogoutClientResponse> call, Response<LogoutClientResponse> response) {
        if (!response.isSuccessful()) {
            Log.e("pribeza", "" + response.message());
            return;
        }
        Log.d("logout", "success");
    }

    @Override
    public void onFailure(Call<LogoutClientResponse> call, Throwable t) {
        Log.d("logout", "failed");
        Log.d("logout", "" + t.getMessage());
    }
}
