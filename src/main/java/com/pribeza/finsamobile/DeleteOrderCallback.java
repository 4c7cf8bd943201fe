/*
 * Handles the server's answer to an order deletion for MainActivity. A non-success response or a
 * transport failure is logged and shown as a short toast with its message. Success shows a
 * confirmation, opens the loading dialog and asks the activity to reload its orders.
 */
package com.pribeza.finsamobile;

import android.util.Log;
import android.widget.Toast;

import com.pribeza.finsamobile.rest.models.DeleteOrderResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DeleteOrderCallback implements Callback<DeleteOrderResponse> {
    final MainActivity activity;

    DeleteOrderCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<DeleteOrderResponse> call, Response<DeleteOrderResponse> response) {
        if (!response.isSuccessful()) {
            Log.e("pribeza", "" + response.message());
            Toast.makeText(activity, "" + response.message(), Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, "Order Deleted. ", Toast.LENGTH_SHORT).show();
        // The dialog is opened before refreshOrders is called, so it is already up while the order
        // list reloads.
        activity.showLoadingDialog();
        activity.refreshOrders();
    }

    @Override
    public void onFailure(Call<DeleteOrderResponse> call, Throwable t) {
        Log.e("pribeza", "" + t.getMessage());
        Toast.makeText(activity, "" + t.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
