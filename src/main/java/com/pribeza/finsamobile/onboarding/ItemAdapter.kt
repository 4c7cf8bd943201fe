package com.pribeza.finsamobile.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R

class ItemAdapter(
    private var items: List<PrismicContentManager.Item>,
    private val onItemSelected: (PrismicContentManager.Item) -> Unit
) : RecyclerView.Adapter<ItemAdapter.ItemViewHolder>() {

    // ViewHolder class to hold each item view
    inner class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View = view  // Store the root view for easy access
        val labelView: TextView = view.findViewById(R.id.label)
    }

    // Create new ViewHolder objects
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_layout, parent, false)
        return ItemViewHolder(view)
    }

    // Bind data to the ViewHolder
    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = items[position]
        // Requires label to be a non-null String. Any other value throws ClassCastException while
        // binding.
        holder.labelView.text = item.label as String

        // Set click listener on the root view of the ViewHolder
        holder.root.setOnClickListener {
            // Captures this position's item. The listener is replaced on each bind, so a recycled
            // holder never reports a stale item.
            onItemSelected(item)  // Use onItemSelected for callback
        }
    }

    // Return the total count of items
    override fun getItemCount(): Int = items.size

    // Set a new list of items and refresh the views
    fun setItems(newItems: List<PrismicContentManager.Item>) {
        // Whole-list swap. notifyDataSetChanged redraws all rows.
        this.items = newItems
        notifyDataSetChanged()
    }
}
