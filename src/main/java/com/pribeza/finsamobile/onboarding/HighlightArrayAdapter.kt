/*
 * Renders each row of a string list with the first case-insensitive occurrence of searchAddress in
 * bold, but leaves lists longer than 20 rows unhighlighted.
 */
package com.pribeza.finsamobile.onboarding

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Adapter that highlights matched portion of text
 */
class HighlightArrayAdapter(
    context: Context,
    resource: Int,
    private val items: List<String>,
    private val searchAddress: String
) : ArrayAdapter<String>(context, resource, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // super.getView inflates or reuses the row and sets its text, so the resource's root must
        // be a TextView.
        val view = super.getView(position, convertView, parent) as TextView
        val item = items[position]

        if (items.size > 20) {
            // Large lists are shown without highlighting
            view.text = item
            return view
        }

        val spannable = SpannableString(item)
        // Example: item "12 Main Street" with search "main" gives idx 3, and characters 3 to 7
        // ("Main") become bold.
        val idx = item.indexOf(searchAddress, ignoreCase = true)

        if (idx != -1) {
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                idx,
                idx + searchAddress.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        view.text = spannable
        return view
    }
}
