/*
 * Handles the reply to a subscription request sent from PlanClickListener. A status of 0 in the
 * body opens an approval dialog. Its button returns RESULT_OK with has_logout set and closes
 * SubscriptionActivity. Any other status, a null body or a network failure ends in a toast.
 */
package com.pribeza.finsamobile

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.pribeza.finsamobile.rest.models.Response
import retrofit2.Call
import retrofit2.Callback

class SubscriptionSubmitCallback(
    private val activity: SubscriptionActivity,
) : Callback<Response> {
    override fun onFailure(
        call: Call<Response>,
        t: Throwable,
    ) {
        Toast.makeText(
            activity,
            "Subscription Failed, Please Try Again",
            Toast.LENGTH_LONG,
        ).show()
    }

    override fun onResponse(
        call: Call<Response>,
        response: retrofit2.Response<Response>,
    ) {
        val status = response.body()?.getStatus()
        // A null body gives a null status, which fails this test and falls through to the toast,
        // for example an HTTP error with no parsed body.
        if (status == 0) {
            val dialog =
                AlertDialog.Builder(this.activity, R.style.AlertDialog)
                    .setTitle("Subscription")
                    .setMessage(
                        "Your subscription request has been approved. Please log out of the platform and back in again to view the subscribed markets.",
                    )
                    .setCancelable(true)
                    .setPositiveButton(
                        "Re-login Now",
                    ) { dialog, which ->
                        val intent = Intent()
                        intent.putExtra("has_logout", true)
                        activity.setResult(Activity.RESULT_OK, intent)
                        activity.finish()
                        // The exit animations come from the launching intent's "anim id in" and
                        // "anim id out" extras, with the slide resources as defaults when those
                        // extras are absent.
                        activity.overridePendingTransition(
                            activity.intent.getIntExtra("anim id in", R.anim.slide_in_up),
                            activity.intent.getIntExtra("anim id out", R.anim.slide_in_top),
                        )
                    }
                    .create()
            dialog.show()
        } else {
            Toast.makeText(
                activity,
                response.body()?.getMessage() ?: "Subscription Failed, Please Try Again",
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
