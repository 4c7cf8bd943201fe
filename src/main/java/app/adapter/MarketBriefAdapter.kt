/*
 * Shows MarketBrief records from a Realm result set as RecyclerView rows, each with a title, a
 * subtitle and a favorite icon. getItemCount and every bind read the RealmResults passed to the
 * constructor. Row clicks and favorite-icon clicks go, with the holder's adapter position, to
 * whichever listener is set, and either listener may be left null.
 */
package app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R
import com.pribeza.finsamobile.rest.models.MarketBrief
import io.realm.RealmResults

class MarketBriefAdapter(private val mContext: Context, realmResults: RealmResults<MarketBrief>, private val folder_depth: Int) :
	RecyclerView.Adapter<MarketBriefAdapter.BriefViewHolder>() {

	private var results: RealmResults<MarketBrief> = realmResults
	private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
	var mClickListener: OnItemClickListener? = null
		private set
	var mFavoriteClickListener: OnFavoriteClickListener? = null
		private set

	// inflates the row layout
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BriefViewHolder {
		val view: View = mInflater.inflate(R.layout.cell_brief, parent, false)
		return BriefViewHolder(view)
	}

	// binds the data to the TextView in each row
	override fun onBindViewHolder(mViewHolder: BriefViewHolder, position: Int) {
		// A null entry at this position skips binding, leaving the holder's views unchanged.
		val brief = results[position] ?: return
		// The name is split on " - ", so "Gold - Weekly outlook" gives the title "Gold" and the
		// subtitle "Weekly outlook". Parts after the second are not shown, and a name without the
		// separator gets an empty subtitle.
		val title = brief.n.split(" - ")
		mViewHolder.titleView.text = title.firstOrNull() ?: ""
		mViewHolder.subtitleView.text = if (title.size > 1) title[1] else ""
		// Only an isFavorite value of 1 shows the active icon; any other value shows the inactive
		// one.
		mViewHolder.favoriteIcon.setImageResource(if (brief.isFavorite == 1) R.drawable.favorite_active else R.drawable.favorite_inactive)
	}

	// total number of rows
	override fun getItemCount(): Int {
		return results.size
	}

	// allows clicks events to be caught
	fun setClickListener(listener: OnItemClickListener?) {
		this.mClickListener = listener
	}

	// allows clicks events to be caught
	fun setFavoriteClickListener(listener: OnFavoriteClickListener?) {
		this.mFavoriteClickListener = listener
	}

	// responds to clicks on a row
	interface OnItemClickListener {
		fun onItemClick(view: View, position: Int)
	}

	// responds to clicks on a row's favorite icon
	interface OnFavoriteClickListener {
		fun onFavoriteClick(view: View, position: Int)
	}

	inner class BriefViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val titleView: TextView = itemView.findViewById(R.id.title)
		val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
		val favoriteIcon: ImageView = itemView.findViewById(R.id.favoriteIcon)

		init {
			// adapterPosition is read when the click happens, so it follows moves made since
			// binding. It can be RecyclerView.NO_POSITION for a holder being removed.
			itemView.setOnClickListener { view -> mClickListener?.onItemClick(view, adapterPosition) }
			favoriteIcon.setOnClickListener { view -> mFavoriteClickListener?.onFavoriteClick(view, adapterPosition) }
		}
	}

	/**
	 * Sets the placeholder drawable only when the view is an ImageView; any other view is left
	 * unchanged.
	 */
	fun setDefaultIcon(view: View) {
		((view as? ImageView)?.setImageDrawable(
			ContextCompat.getDrawable(mContext, R.drawable.default_placeholder)))
	}

	companion object {
		const val MAX_SIZE = 8
	}
}
