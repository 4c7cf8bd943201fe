package app.signup

import android.text.InputFilter
import android.widget.EditText
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.pribeza.finsamobile.onboarding.PrismicContentManager
import org.json.JSONObject

/**
 * Rules over the sign-up answers: finding a stored value, the show/redirect conditions of the
 * content slices, and small input helpers of the sign-up fields.
 */
object SignupFieldRules {
    val helper: SignupFieldRules get() = this

    /** The first value stored under [key] on any page of the answers, or "" when there is none. */
    fun findFieldValue(formData: Map<String, Map<String, Any?>>, key: String): String {
        for (page in formData.values) {
            val value = page[key] ?: continue
            return value.toString()
        }
        return ""
    }

    fun getFieldValue(formData: Map<String, Map<String, Any?>>, key: String): String = findFieldValue(formData, key)

    /** "a,b" with "1,2" gives {a=1, b=2}; surplus fields or values are dropped. */
    fun parseConditionMap(fields: String, values: String): Map<String, String> {
        if (fields.isEmpty()) return emptyMap()
        val names = fields.split(",").map { it.trim() }
        val expected = values.split(",").map { it.trim() }
        return names.zip(expected).toMap()
    }

    fun buildCondition(fields: String, values: String): Map<String, String> = parseConditionMap(fields, values)

    /** True when every expected value is the one held in [answers]. */
    fun matchesCondition(condition: Map<String, String>, answers: Map<String, String>): Boolean =
        condition.all { (field, value) -> answers[field] == value }

    fun isConditionMet(condition: Map<String, String>, answers: Map<String, String>): Boolean = matchesCondition(condition, answers)

    /** A field with no show condition is visible; otherwise its condition is checked against the answers. */
    fun isVisible(field: String, value: String, formData: Map<String, Map<String, Any?>>): Boolean {
        val condition = parseConditionMap(field, value)
        return matchesCondition(condition, condition.keys.associateWith { findFieldValue(formData, it) })
    }

    fun sliceConditions(slice: PrismicContentManager.Slice): Map<String, String> =
        parseConditionMap(slice.primary.showConditionalField ?: "", slice.primary.showConditionalValue ?: "")

    /** Drops the regional-indicator pairs that make up flag emojis, and the space after them. */
    fun removeFlagEmojis(s: String): String = s.replace(Regex("(\\uD83C[\\uDDE6-\\uDDFF]){2}\\s?"), "").trim()

    /** Dial code and region of an ISO country code, e.g. "GB" gives {dialCode=44, countryCode=GB}. */
    fun getCountryDialInfo(countryCode: String): Map<String, String> {
        val region = countryCode.uppercase()
        return mapOf("dialCode" to PhoneNumberUtil.getInstance().getCountryCodeForRegion(region).toString(), "countryCode" to region)
    }

    /** "10k" gives 10000, "£1.5m" gives 1500000; the first number in the text counts. */
    fun parseAbbreviatedCount(text: String): Double {
        val match = Regex("([0-9][0-9,]*(?:\\.[0-9]+)?)\\s*([kKmM]?)").find(text) ?: return 0.0
        val number = match.groupValues[1].replace(",", "").toDouble()
        return when (match.groupValues[2].lowercase()) {
            "k" -> number * 1_000
            "m" -> number * 1_000_000
            else -> number
        }
    }

    fun toLogString(json: String): String = try { JSONObject(json).toString(2) } catch (e: Exception) { json }

    fun <V> insertAfter(afterKey: String, newKey: String, value: V, map: LinkedHashMap<String, V>) {
        val entries = map.entries.map { it.key to it.value }
        map.clear()
        var inserted = false
        for ((key, old) in entries) {
            if (key == newKey) continue
            map[key] = old
            if (key == afterKey) { map[newKey] = value; inserted = true }
        }
        if (!inserted) map[newKey] = value
    }

    /** The key before [current] in insertion order, or [current] when it is first or absent. */
    fun getPreviousUid(map: LinkedHashMap<String, *>, current: String): String {
        val keys = map.keys.toList()
        val index = keys.indexOf(current)
        return if (index > 0) keys[index - 1] else current
    }

    fun loadImage(imageView: ImageView, url: String) {
        Glide.with(imageView).load(url).into(imageView)
    }

    fun setupCodeFields(fields: Array<out EditText>) {
        fields.forEach { it.filters = arrayOf(InputFilter.LengthFilter(1)) }
    }

    /** Lets a pasted code of [length] characters into a one-character box. */
    fun allowCodePaste(field: EditText, length: Int) {
        field.filters = arrayOf(InputFilter.LengthFilter(length))
    }

    fun withMaxLines(snackbar: Snackbar, lines: Int): Snackbar {
        snackbar.view.findViewById<android.widget.TextView>(com.google.android.material.R.id.snackbar_text)?.maxLines = lines
        return snackbar
    }
}
