/*
 * Shows a searchable bottom-sheet list of countries and passes the picked option value to a
 * caller-supplied listener. The caller creates the sheet with newInstance, registers a listener
 * with setSelectionListener, and fills it with parseCountries. parseCountries turns raw maps into
 * OnboardingAPI.Country objects and moves the device's network country to the front. onViewCreated
 * builds the adapter from the list held at that moment, and each keystroke refilters the full
 * parsed list by option label. getCountryLabel and getFlagEmoji are standalone lookups that fall
 * back to a fixed value for codes that are not two characters long.
 */
package com.pribeza.finsamobile.onboarding

import android.app.Dialog
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.telephony.TelephonyManager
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
import java.util.Locale

/**
 * Country picker bottom sheet.
 *
 * Parses the countries from OnboardingAPI's `insertCountriesOR` and presents them
 * in a searchable dialog.
 */
class CountryPickerSheet : BottomSheetDialogFragment() {

    private var showCountryCode = false
    /**
     * Nullable, so a pick made with no listener registered still dismisses the sheet.
     */
    private var selectionListener: ((String) -> Unit)? = null
    /**
     * Replaced as a whole by parseCountries and empty until then.
     */
    private var countries: List<OnboardingAPI.Country> = emptyList()
    private lateinit var countryAdapter: CountryAdapter

    // ── Companion ───────────────────────────────────────────────────────────

    companion object {
        /**
         * Create a new instance of CountryPickerSheet.
         *
         * @param isShowCountryCode Whether to show the country code
         */
        fun newInstance(isShowCountryCode: Boolean): CountryPickerSheet {
            // The flag is kept in the arguments Bundle so onCreate can still read it after the
            // system recreates the fragment.
            return CountryPickerSheet().apply {
                arguments = Bundle().apply {
                    putBoolean("isShowCountryCode", isShowCountryCode)
                }
            }
        }
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCountryCode = arguments?.getBoolean("isShowCountryCode") ?: false
        val localeCountry = Locale.getDefault().country // e.g. "US", "GB"
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.window!!.setBackgroundDrawableResource(R.color.onboarding_bottom_sheet_bg)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dropdown_item_sheet, container, false)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            it.attributes = it.attributes.apply { dimAmount = 0.7f }
        }
        // Example: a 2400 px tall screen gives a peek height of 2160 px, so the sheet opens almost
        // fully expanded.
        val peekHeight = (resources.displayMetrics.heightPixels * 0.90).toInt()
        // design_bottom_sheet is the Material container inside BottomSheetDialog, and the dialog's
        // views exist by onStart; !! throws if the view is absent.
        BottomSheetBehavior.from(dialog?.findViewById<View>(R.id.design_bottom_sheet)!!).apply {
            this.peekHeight = peekHeight
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (view.parent as View).let {
            // view.parent is the container wrapping this layout; clearing its tint and colour
            // leaves only the layout's own background visible.
            it.backgroundTintMode = PorterDuff.Mode.CLEAR
            it.backgroundTintList = android.content.res.ColorStateList.valueOf(android.graphics.Color.TRANSPARENT)
            it.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        }

        // The adapter receives the countries list as it stands now, so parseCountries must run
        // before the view is created for rows to appear.
        countryAdapter = CountryAdapter(countries, showCountryCode) { countryValue ->
            selectionListener?.invoke(countryValue)
            dismiss()
        }

        val recycler: RecyclerView = view.findViewById(R.id.countryRecyclerView)
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = countryAdapter

        // Search filter on the option label
        view.findViewById<TextView>(R.id.searchInput).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filtering always starts from getCountries() rather than the rows on screen, so
                // deleting characters brings entries back.
                countryAdapter.setCountries(
                    getCountries().filter { country ->
                        country.option.label.contains(s.toString(), ignoreCase = true)
                    }
                )
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun setSelectionListener(listener: (String) -> Unit) {
        selectionListener = listener
    }

    /**
     * Parse countries from the raw country maps.
     *
     * @param context             Android context for TelephonyManager
     * @param insertCountriesOR   Raw `insertCountriesOR` list
     */
    @Suppress("UNCHECKED_CAST")
    fun parseCountries(context: Context, insertCountriesOR: List<Map<String, Any?>>) {
        // Detect user's country from the mobile network
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The code is turned into an English display name, e.g. "FR" becomes "France". If an
        // entry's option value equals the code, that entry's country_of_residence_name is used
        // instead. CountryComparator compares the result with each option label.
        val simCountry = telephonyManager.networkCountryIso.uppercase()

        // Get display name for the network country
        val deviceCountry = Locale("en", simCountry.uppercase(java.util.Locale.US))
            .getDisplayCountry(Locale.ENGLISH)
            .let { fallback ->
                insertCountriesOR.find { (it["option"] as? Map<String, Any?>)?.get("value") == simCountry }
                    ?.get("country_of_residence_name") as? String ?: fallback
            }

        // Sort so the device's country comes first
        countries = insertCountriesOR
            .sortedWith(CountryComparator(deviceCountry))
            .map { insertCountry ->
                val option = (insertCountry["option"] as? Map<String, Any?>)?.let {
                    // These are hard casts, so an option map that lacks a key or holds a
                    // non-String throws instead of dropping the entry.
                    OnboardingAPI.CountryOption(
                        value = it["value"] as String,
                        label = it["label"] as String,
                        icon = it["icon"] as String,
                        icon_side = it["icon_side"] as String
                    )
                }
                // Entries without an option map become null and are removed by filterNotNull;
                // banned is true only for the string "true", not a Boolean.
                if (option != null) {
                    OnboardingAPI.Country(
                        option = option,
                        country_of_residence_name = insertCountry["country_of_residence_name"] as? String ?: "",
                        country_iso3_code = insertCountry["country_iso3_code"] as? String ?: "",
                        phone_number_prefix = insertCountry["phone_number_prefix"] as? String ?: "",
                        brand_id = insertCountry["brand_id"] as? String ?: "",
                        banned = insertCountry["banned"] == "true"
                    )
                } else null
            }
            .filterNotNull()
    }

    fun getCountries(): List<OnboardingAPI.Country> = countries

    /**
     * Helper to find a country's label from the parsed data.
     */
    fun getCountryLabel(countryCode: String): String {
        if (countryCode.length != 2) return "\uD83C\uDDEC\uD83C\uDDE7 United Kingdom"
        // The first entry whose option value contains the code, ignoring case, wins and yields
        // "icon name"; no match gives the fallback.
        return countries
            .firstOrNull { it.option.value.contains(countryCode, ignoreCase = true) }
            ?.let { "${it.option.icon} ${it.country_of_residence_name}" }
            ?: "\uD83C\uDDEC\uD83C\uDDE7 United Kingdom"
    }

    /**
     * Get the flag emoji for a given country code.
     */
    fun getFlagEmoji(countryCode: String): String {
        if (countryCode.length != 2) return "\uD83C\uDDEC\uD83C\uDDE7"
        // Each letter is offset from 'A' (0x41) into the Unicode regional indicator range starting
        // at 0x1F1E6. For example, "FR" gives 0x1F1EB and 0x1F1F7, which render as a flag. Input
        // is expected as upper-case A–Z.
        val first = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
        val second = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(first)) + String(Character.toChars(second))
    }

    @Suppress("UNCHECKED_CAST")
    private class CountryComparator(private val selectedCountry: String?) : java.util.Comparator<Any?> {
        override fun compare(a: Any?, b: Any?): Int {
            val optA = (a as Map<String, Any?>)["option"] as? Map<String, Any?>
            val optB = (b as Map<String, Any?>)["option"] as? Map<String, Any?>
            val isSelectedA = (optA?.get("label") as? String) == selectedCountry
            val isSelectedB = (optB?.get("label") as? String) == selectedCountry
            // A matching label maps to Int.MIN_VALUE and any other entry to 1, so a match sorts
            // before a non-match and same-kind pairs compare equal. Because sortedWith is stable,
            // the rest keep their input order.
            return (if (isSelectedA) Int.MIN_VALUE else 1).compareTo(if (isSelectedB) Int.MIN_VALUE else 1)
        }
    }
}
