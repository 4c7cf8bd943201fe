/*
 * Lists SubscriptionPlan entries as rows with a name, a currency and period line, and a subscribe
 * button enabled only when statusID is 0. The list starts from the constructor argument, and
 * setPlans replaces it wholesale and redraws every row. getPlan lets a click handler find the plan
 * behind a reported position, and button clicks go to the listener with the holder's adapter
 * position.
 */
package app.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.SubscriptionPlan

class SubscriptionPlanAdapter(entries: List<SubscriptionPlan> = emptyList()) :
	RecyclerView.Adapter<SubscriptionPlanAdapter.PlanViewHolder?>() {

	var mClickListener: OnPlanClickListener? = null
		private set
	private var plans: List<SubscriptionPlan> = entries

	/**
	 * Returns null instead of throwing for a position outside the list, such as NO_POSITION (-1)
	 * from a click on a holder being removed.
	 */
	fun getPlan(position: Int): SubscriptionPlan? {
		return plans.getOrNull(position)
	}

	@NonNull
	override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): PlanViewHolder {
		val view: View = LayoutInflater.from(parent.context)
			.inflate(R.layout.cell_subscription_plan, parent, false)
		return PlanViewHolder(view)
	}

	override fun onBindViewHolder(@NonNull holder: PlanViewHolder, position: Int) {
		val sub = plans[position]
		holder.nameView.text = sub.name
		holder.periodView.text = "Currency: " + sub.currencyCode +
			" | Charge Period: " + sub.changePeriod + " Month(s)"
		holder.subscribeButton.text = "Subscribe - Amount: " + sub.amount
		// Both the enabled state and the background color follow statusID == 0, so any other
		// status gets the second color and ignores clicks.
		holder.subscribeButton.isEnabled = sub.statusID == 0
		holder.subscribeButton.setBackgroundColor(
			Color.parseColor(if ((sub.statusID == 0)) "#FF2196F3" else "#FFBCBCBC"))
	}

	override fun getItemCount(): Int {
		return plans.size
	}

	fun setClickListener(itemClickListener: OnPlanClickListener?) {
		mClickListener = itemClickListener
	}

	fun setPlans(newEntries: List<SubscriptionPlan>?) {
		// A null list is stored as empty, so getItemCount returns 0.
		this.plans = newEntries ?: emptyList()
		notifyDataSetChanged()
	}

	/**
	 * Responds to clicks on a plan's subscribe button
	 */
	interface OnPlanClickListener {
		fun onPlanClick(view: View?, position: Int)
	}

	/**
	 * Provide a reference to the type of views that you are using (custom ViewHolder)
	 */
	inner class PlanViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val nameView: TextView
		val periodView: TextView
		val subscribeButton: AppCompatButton

		init {
			nameView = itemView.findViewById(R.id.planName)
			periodView = itemView.findViewById(R.id.planPeriod)
			subscribeButton = itemView.findViewById(R.id.subscribeButton)
			subscribeButton.setOnClickListener { v ->
				if (mClickListener != null) {
					// The position is read at click time, so it matches the row's current place in
					// the list.
					mClickListener?.onPlanClick(v, adapterPosition)
				}
			}
		}
	}

	companion object {
		const val MAX_SIZE = 8
	}
}
