/*
 * Screens session attributes before storage: filter copies into a new map only entries whose key
 * is non-blank and at most 200 characters and whose value is at most 10,000 characters, logging
 * each dropped key at debug level.
 */
package beacon.config

import app.logging.AppLog

internal class AttributeValidator {
    fun filter(targetMap: Map<String, String>): Map<String, String> {
        val newMap = mutableMapOf<String, String>()
        // mutableMapOf keeps insertion order, so the surviving entries keep their input order.
        targetMap.entries.filter { isValidEntry(it) }.map {
            newMap[it.key] = it.value
        }
        return newMap
    }

    private fun isValidEntry(attribute: Map.Entry<String, String>): Boolean {
        return if (isValidAttributeKey(attribute.key) && isValidValue(attribute.value)) {
            true
        } else {
            AppLog.debug("Session Attribute {${attribute.key}} removed as it failed validation")
            false
        }
    }

    private fun isValidAttributeKey(key: String): Boolean {
        return key.isNotBlank() && key.length <= 200
    }

    private fun isValidValue(value: String): Boolean {
        return value.length <= 10_000
    }

    companion object
}
