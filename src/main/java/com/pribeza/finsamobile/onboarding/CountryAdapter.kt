/*
 * Shows countries in a RecyclerView, one item_layout row each, and reports taps to the caller.
 * bind builds each row's text from the country's icon and label, adding the phone prefix when
 * showCountryCode is set. The click callback receives that same string, not the country object.
 * setCountries replaces the whole list and redraws every row.
 */
package com.pribeza.finsamobile.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pribeza.finsamobile.R

class CountryAdapter(
    private var countries: List<OnboardingAPI.Country>,
    private val showCountryCode: Boolean,  // Flag to control visibility of country code
    private val onCountryClicked: (String) -> Unit
) : RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val label: TextView = itemView.findViewById(R.id.label)

        fun bind(country: OnboardingAPI.Country) {
            // With the flag on, a label Spain and prefix +34 become "<icon> Spain +34"; with it
            // off, the text stops after the label.
            var displayText = "${country.option.icon} ${country.option.label}"
            if (showCountryCode) {  // Only append country code if the flag is true
                displayText += " ${country.phone_number_prefix}"
            }
            label.text = displayText

            itemView.setOnClickListener {
                onCountryClicked(displayText)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_layout, parent, false)
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(countries[position])
    }

    override fun getItemCount(): Int = countries.size

    fun setCountries(newCountries: List<OnboardingAPI.Country>) {
        this.countries = newCountries
        notifyDataSetChanged()
    }
}
