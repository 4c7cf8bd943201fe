/*
 * Opens a terms dialog when a subscription plan is tapped and, after the user ticks the box and
 * confirms, submits that plan to the subscription service. The termsAccepted flag on
 * SubscriptionActivity is reset for each dialog, flipped by the checkbox and used to enable the
 * Confirm button. The network result goes to SubscriptionSubmitCallback.
 */
package com.pribeza.finsamobile

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.adapter.SubscriptionPlanAdapter
import com.pribeza.finsamobile.util.PreferencesManager
import com.pribeza.finsamobile.util.TradingManager

class PlanClickListener(
    private val activity: SubscriptionActivity,
) : SubscriptionPlanAdapter.OnPlanClickListener {
    override fun onPlanClick(
        view: View?,
        position: Int,
    ) {
        activity.termsAccepted = false
        val dialogView = View.inflate(this.activity, R.layout.dialog_view_subscription, null)
        val checkBox = dialogView.findViewById<CheckBox>(R.id.checkbox)
        val planTitle = dialogView.findViewById<TextView>(R.id.plan_title)
        // The plan at this position is looked up again for every field. A null adapter or plan
        // throws here, before the dialog is built.
        planTitle.text = activity.planAdapter!!.getPlan(position)!!.name
        val tc = dialogView.findViewById<TextView>(R.id.tc)
        tc.text = activity.planAdapter!!.getPlan(position)!!.tnC
        val subscribeDialog = AlertDialog.Builder(activity, R.style.AlertDialog)
            .setView(dialogView)
            .setCancelable(true)
            .setPositiveButton("Confirm Subscription") { dialog, which ->
                val app = App.Companion
                val service = App.apiClient.jsonService
                // The plan ID is sent as a string and the last argument is the literal "true". The
                // request runs asynchronously, so the dialog is dismissed by the positive click
                // without waiting for the reply.
                val call =
                    service.submitClientSubscription(
                        PreferencesManager.getAccessToken(),
                        TradingManager.getDefaultPlatformId(),
                        activity.planAdapter!!.getPlan(position)!!
                            .subscriptionID.toString(),
                        activity.planAdapter!!.getPlan(position)!!.currencyCode,
                        "true",
                    )
                call.enqueue(SubscriptionSubmitCallback(activity))
            }
            .setNegativeButton("Cancel", null)
            .create()
        // Each check change flips the shared flag instead of reading isChecked, and that same
        // value enables or disables Confirm.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            activity.termsAccepted = !activity.termsAccepted
            subscribeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(activity.termsAccepted)
        }
        subscribeDialog.show()
        // AlertDialog creates its buttons only in show(), so this call must come after it. With
        // the flag just reset to false, Confirm starts disabled.
        subscribeDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(activity.termsAccepted)
    }
}
