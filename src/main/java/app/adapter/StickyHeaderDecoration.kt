/*
 * Keeps a pinned section header above a RecyclerView with a LinearLayoutManager, showing the
 * section that the first visible row belongs to. attach stores the predicate, list and
 * TransactionHistoryAdapter, posts a measurement that reserves the header height as top padding,
 * and listens for scrolls. Each scroll walks back from the first visible row to its section
 * header, rebinds the pinned view when that section changes, and slides it up as the next header
 * approaches. The pinned view is added to the list's parent.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R

class StickyHeaderDecoration {

	/**
	 * Adapter position whose title the pinned view shows; NO_POSITION means none has been bound.
	 */
	private var currentHeaderPosition = RecyclerView.NO_POSITION

	private lateinit var headerPredicate: HeaderPredicate
	private lateinit var recyclerView: RecyclerView
	private lateinit var headerAdapter: TransactionHistoryAdapter
	private var headerView: View? = null
	private var headerHeight = 0

	fun interface HeaderPredicate {
		fun isHeaderPosition(itemPosition: Int): Boolean
	}

	private val scrollListener = object : RecyclerView.OnScrollListener() {
		override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
			updateHeader()
		}
	}

	/**
	 * Must run before detach or scheduleHeaderReset, since those read the lateinit fields set
	 * here.
	 */
	fun attach(listener: HeaderPredicate, recyclerView: RecyclerView, adapter: TransactionHistoryAdapter) {
		this.headerPredicate = listener
		this.recyclerView = recyclerView
		this.headerAdapter = adapter
		postMeasureHeader()
		recyclerView.addOnScrollListener(scrollListener)
	}

	fun detach() {
		recyclerView.removeOnScrollListener(scrollListener)
		(recyclerView.parent as? ViewGroup)?.removeView(headerView)
		headerView = null
	}

	/**
	 * Clearing the stored position makes the next update rebind even when the section position is
	 * unchanged, for example after the data behind it changed.
	 */
	fun scheduleHeaderReset() {
		recyclerView.post { resetHeaderPosition() }
	}

	private fun resetHeaderPosition() {
		currentHeaderPosition = RecyclerView.NO_POSITION
		updateHeader()
	}

	/**
	 * Posting moves measurement out of attach, since a width of 0 before the list is laid out
	 * would make the EXACTLY spec zero wide.
	 */
	private fun postMeasureHeader() {
		recyclerView.post { measureHeader() }
	}

	// measures a throwaway header only to reserve its height as top padding
	private fun measureHeader() {
		// Runs only while no pinned view exists. The padding leaves room above the first row, and
		// clipToPadding = false keeps rows visible while they scroll through that space.
		if (headerView == null) {
			val measuredView = LayoutInflater
				.from(recyclerView.context)
				.inflate(R.layout.cell_transaction_history_header,
					recyclerView, false)
			measuredView.measure(
				View.MeasureSpec.makeMeasureSpec(recyclerView
					.width,
					View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED))
			headerHeight = measuredView.measuredHeight
			recyclerView.setPadding(recyclerView.paddingLeft, headerHeight,
				recyclerView.paddingRight, recyclerView.paddingBottom)
			recyclerView.clipToPadding = false
		}
	}

	/**
	 * Walks down from itemPosition to 0. For row 7 with the nearest header at 3 it returns 3, and
	 * it returns NO_POSITION if no row at or above qualifies.
	 */
	private fun findHeaderPositionBefore(itemPosition: Int): Int {
		var headerPosition = RecyclerView.NO_POSITION
		var i = itemPosition
		while (i >= 0) {
			if (headerPredicate.isHeaderPosition(i)) {
				headerPosition = i
				break
			}
			i--
		}
		return headerPosition
	}

	/**
	 * Scans from the row after itemPosition to the adapter's end and returns the first header or
	 * NO_POSITION. A missing adapter gives an empty range.
	 */
	private fun findHeaderPositionAfter(itemPosition: Int): Int {
		var headerPosition = RecyclerView.NO_POSITION
		for (i in itemPosition + 1 until (recyclerView.adapter?.itemCount ?: 0)) {
			if (headerPredicate.isHeaderPosition(i)) {
				headerPosition = i
				break
			}
		}
		return headerPosition
	}

	private fun updateHeader() {
		// The cast throws if the list uses a layout manager that is not a LinearLayoutManager.
		val topChildPosition = (recyclerView.layoutManager as LinearLayoutManager)
			.findFirstVisibleItemPosition()
		if (topChildPosition == RecyclerView.NO_POSITION) {
			return
		}
		val headerPosition = findHeaderPositionBefore(topChildPosition)
		// Rebinding only on a section change avoids creating and binding a holder on every scroll
		// event.
		if (headerPosition != currentHeaderPosition) {
			currentHeaderPosition = headerPosition
			bindHeader(currentHeaderPosition)
		}
		translateHeader()
	}

	private fun translateHeader() {
		val topChildPosition =
			(recyclerView.layoutManager as LinearLayoutManager)
				.findFirstVisibleItemPosition()
		if (topChildPosition == RecyclerView.NO_POSITION) {
			return
		}
		val nextHeaderPosition = findHeaderPositionAfter(topChildPosition)
		// -1 equals RecyclerView.NO_POSITION, meaning there is no later header.
		if (nextHeaderPosition != -1) {
			val nextHeaderView =
				recyclerView.findViewHolderForAdapterPosition(nextHeaderPosition)?.itemView
			// When the next header has no laid-out view, the translation keeps its previous value.
			if (nextHeaderView != null) {
				// With a 40 px pinned header and the next header's top at 25, offset is -15, so
				// the pinned view moves up 15 px as if pushed. At a top of 40 or more it stays at
				// 0.
				val offset = nextHeaderView.top - (headerView?.height ?: 0)
				if (offset < 0) {
					headerView?.translationY = offset.toFloat()
				} else {
					headerView?.translationY = 0f
				}
			}
		} else {
			headerView?.translationY = 0f
		}
	}

	private fun bindHeader(headerPosition: Int) {
		// The first bind creates the pinned view once, raises it with elevation so it draws above
		// the rows, and adds it to the list's parent; later binds reuse it.
		if (headerView == null) {
			headerView = LayoutInflater
				.from(recyclerView.context)
				.inflate(R.layout.cell_transaction_history_header,
					recyclerView, false)
			headerView?.layoutParams =
				ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
			headerView?.elevation = 10f
			headerView?.translationZ = 10f
			(recyclerView.parent as ViewGroup).addView(headerView)
		}
		// A fresh holder is created and bound each time only to copy its title text into the
		// pinned view.
		val holder = headerAdapter
			.createHeaderViewHolder(recyclerView)
		headerAdapter.bindHeader(holder, headerPosition)
		headerView?.apply {
			if (this is ViewGroup) {
				this.findViewById<TextView>(R.id.title).text = holder.title.text
			}
			// The view is measured and laid out by hand at the list's width so its size follows
			// the new title.
			measure(View.MeasureSpec.makeMeasureSpec(recyclerView.width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
			layout(0, 0, measuredWidth, measuredHeight);
		}

	}
}
