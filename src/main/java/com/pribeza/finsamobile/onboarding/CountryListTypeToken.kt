/*
 * Captures the generic list-of-maps type at runtime so Gson can deserialize it.
 */
package com.pribeza.finsamobile.onboarding

import com.google.gson.reflect.TypeToken

class CountryListTypeToken : TypeToken<List<Map<String, Any?>>>() {
}
