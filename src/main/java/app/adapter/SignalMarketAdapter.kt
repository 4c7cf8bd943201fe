package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.signals.models.SignalMarket
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * When the list is empty, this shows a single header cell instead of signal rows.
 */
class SignalMarketAdapter(private var dataSet: List<SignalMarket>, private val context: Context) :

	RecyclerView.Adapter<RecyclerView.ViewHolder?>() {

	var clickListener: OnItemClickListener? = null
		private set
	private val itemViewType = 1
	/**
	 * This must differ from itemViewType, because onCreateViewHolder picks the layout only by
	 * comparing against it.
	 */
	private var emptyViewType = 0

	/**
	 * Create new views (invoked by the layout manager)
	 */
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		if (viewType == emptyViewType) {
			return HeaderViewHolder(
				LayoutInflater.from(parent.context).inflate(
					R.layout.cell_signal_header, parent, false))
		} else {
			// Create a new view, which defines the UI of the list item
			val view: View = LayoutInflater.from(parent.context)
				.inflate(R.layout.cell_signal, parent, false)
			return SignalViewHolder(view)
		}

	}

	/**
	 * Replace the contents of a view (invoked by the layout manager)
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

		// Get element from your dataset at this position and replace the
		// contents of the view with that element
		if (holder is SignalViewHolder) {
			try {
				val signal = dataSet[position]
				// Direction "1" selects the sell targets and sell background; any other value,
				// including null, is shown as buy.
				if (signal.report.direction == "1") {
					holder.entryTargetView.text = signal.report.sellEntryTarget1
					holder.target1View.text = signal.report.sellTarget1
					holder.target2View.text = signal.report.sellTarget2
				} else {
					holder.entryTargetView.text = signal.report.buyEntryTarget1
					holder.target1View.text = signal.report.buyTarget1
					holder.target2View.text = signal.report.buyTarget2
				}
				holder.stopView.text = signal.report.stop
				val statusBackground = if ((signal.report.direction == "1")) R.drawable.background_signal_sell else R.drawable.background_signal_buy
				holder.statusView.background = ContextCompat.getDrawable(context, statusBackground)
				holder.statusView.text = signal.report.statusText
				holder.nameView.text = signal.product.name
			} catch (e: NullPointerException) {
				FirebaseCrashlytics.getInstance().recordException(e)
				holder.entryTargetView.text = ""
				holder.target1View.text = ""
				holder.target2View.text = ""
				holder.stopView.text = ""
				holder.statusView.background = null
				holder.statusView.text = ""
				holder.nameView.text = ""
			}
		}
	}

	/**
	 * Return the size of your dataset (invoked by the layout manager),
	 * or one row for the empty view
	 */
	override fun getItemCount(): Int {
		// An empty list still reports one row so the header cell appears. Its position 0 has the
		// empty view type and is skipped by onBindViewHolder.
		if (dataSet.isEmpty()) {
			return 1
		}
		return dataSet.size
	}

	/**
	 * Method returns item view type
	 */
	override fun getItemViewType(position: Int): Int {
		if (dataSet.isEmpty()) {
			return emptyViewType
		}
		return itemViewType
	}

	/**
	 * Allows click events to be caught
	 */
	fun setClickListener(itemClickListener: OnItemClickListener?) {
		clickListener = itemClickListener
	}

	/**
	 * The reference is replaced and the whole list redrawn, which also switches between the
	 * header-only and signal layouts.
	 */
	fun setData(newDataSet: List<SignalMarket>) {
		dataSet = newDataSet
		notifyDataSetChanged()
	}

	/**
	 * Responds to clicks on a row
	 */
	interface OnItemClickListener {
		fun onItemClick(view: View?, position: Int)
	}

	/**
	 * Provide a reference to the type of views that you are using (custom ViewHolder)
	 */
	inner class SignalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val statusView: TextView
		val nameView: TextView
		val entryTargetView: TextView
		val target1View: TextView
		val target2View: TextView
		val stopView: TextView
		val container: RelativeLayout

		init {
			stopView = itemView.findViewById(R.id.stop)
			statusView = itemView.findViewById(R.id.status)
			nameView = itemView.findViewById(R.id.name)
			entryTargetView = itemView.findViewById(R.id.entryTarget)
			target1View = itemView.findViewById(R.id.target1)
			target2View = itemView.findViewById(R.id.target2)
			container = itemView.findViewById(R.id.container)
			// The listener receives adapterPosition unchecked, which can be
			// RecyclerView.NO_POSITION during layout changes.
			itemView.setOnClickListener { v -> clickListener?.onItemClick(v, adapterPosition) }
		}
	}

	inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

	companion object {
		const val MAX_SIZE = 8
	}
}
