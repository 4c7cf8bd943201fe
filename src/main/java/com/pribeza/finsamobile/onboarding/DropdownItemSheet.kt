/*
 * Shows a searchable bottom-sheet list of PrismicContentManager.Item entries and passes the tapped
 * item to a listener before closing. The caller must call setItems and setItemListener before
 * showing the sheet. onViewCreated builds an ItemAdapter over the full item list, and
 * DropdownFilterWatcher refilters that same list on every keystroke, looking the adapter up
 * through the view.
 */
package com.pribeza.finsamobile.onboarding

import android.app.Dialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Reusable searchable bottom sheet for dropdown field selection.
 *
 * Shows a list of Prismic dropdown items with a search/filter input.
 */
class DropdownItemSheet : BottomSheetDialogFragment() {

    /**
     * Both lateinit fields are set before the sheet is shown. A sheet that the system recreates
     * (after a rotation or a process restore) has neither, and closes itself.
     */
    private lateinit var itemListener: (PrismicContentManager.Item) -> Unit
    /**
     * Public because DropdownFilterWatcher reads it as the unfiltered source for every search.
     */
    lateinit var dropdownItems: List<PrismicContentManager.Item>

    fun setItems(dropdownItemList: List<PrismicContentManager.Item>) {
        dropdownItems = dropdownItemList
    }

    fun setItemListener(listener: (PrismicContentManager.Item) -> Unit) {
        itemListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.window!!.setBackgroundDrawableResource(R.color.onboarding_bottom_sheet_bg)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            val params = it.attributes
            params.dimAmount = 0.7f
            it.attributes = params
        }
        val peekHeight = (resources.displayMetrics.heightPixels * 0.90).toInt()
        // Peek height is 90% of the screen height, e.g. 2160 px on a 2400 px screen; !! throws if
        // the Material container view is missing.
        val bottomSheetBehavior = BottomSheetBehavior.from(dialog?.findViewById<View>(R.id.design_bottom_sheet)!!)
        bottomSheetBehavior.peekHeight = peekHeight
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dropdown_item_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!::dropdownItems.isInitialized || !::itemListener.isInitialized) {
            // The state-loss variant dismisses without throwing if the fragment's state is already
            // saved. Returning skips all setup below, which would touch the uninitialised fields.
            dismissAllowingStateLoss()
            return
        }

        view.parent.let {
            val vg = it as View
            // Clears the container's tint and colour so only the inflated layout's background
            // shows.
            vg.backgroundTintMode = PorterDuff.Mode.CLEAR
            vg.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
            vg.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }

        // Set up RecyclerView
        val recycler: RecyclerView = view.findViewById(R.id.countryRecyclerView)
        recycler.layoutManager = LinearLayoutManager(recycler.context)

        // The listener runs before dismiss, while the sheet is still attached.
        val adapter = ItemAdapter(dropdownItems) { item ->
            itemListener(item)
            dismiss()
        }
        recycler.adapter = adapter

        // Search filter — uses the same searchInput view ID as CountryPickerSheet
        val searchInput: TextView = view.findViewById(R.id.searchInput)
        searchInput.addTextChangedListener(DropdownFilterWatcher(view, this))
    }

    private class DropdownFilterWatcher(
        private val view: View,
        private val sheet: DropdownItemSheet
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val query = s.toString()
            // The adapter is fetched again on each keystroke; the cast relies on onViewCreated
            // having installed an ItemAdapter.
            val adapter = view.findViewById<RecyclerView>(R.id.countryRecyclerView).adapter as ItemAdapter
            // Filters the full dropdownItems list, not the shown rows, so removing characters
            // restores entries; a label that is not a String makes the cast throw.
            val filtered = sheet.dropdownItems.filter {
                (it.label as String).contains(query, ignoreCase = true)
            }
            adapter.setItems(filtered)
        }
        override fun afterTextChanged(s: Editable?) {}
    }
}
