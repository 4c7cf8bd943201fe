/*
 * Gson deserializer for PrismicData. It replaces string values of "description" and "title" with
 * JSON null in every item of every slice, then maps the edited tree.
 */
package com.pribeza.finsamobile.onboarding

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.lang.reflect.Type

class PrismicDataDeserializer : JsonDeserializer<PrismicContentManager.PrismicData> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): PrismicContentManager.PrismicData {
        val jsonObject = json.asJsonObject

        // A missing "slices" array, or a slice without "items", gives null here, and the loop then
        // throws, failing the whole deserialization.
        val slices = jsonObject.getAsJsonArray("slices")

        for (slice in slices) {
            val sliceObject = slice.asJsonObject
            val items = sliceObject.getAsJsonArray("items")

            for (item in items) {
                val itemObject = item.asJsonObject
                nullifyStringField(itemObject, "description")
                nullifyStringField(itemObject, "title")
            }
        }

        // A new Gson is used rather than the context, so this deserializer is not entered again
        // for the same type.
        val gson = Gson()
        return gson.fromJson(jsonObject, PrismicContentManager.PrismicData::class.java)
    }

    private fun nullifyStringField(jsonObject: JsonObject, fieldName: String) {
        val fieldElement = jsonObject.get(fieldName)
        // Only string primitives are cleared; arrays, objects, numbers and absent fields are left
        // as they are.
        if (fieldElement != null && fieldElement.isJsonPrimitive && fieldElement.asJsonPrimitive.isString) {
            jsonObject.add(fieldName, JsonNull.INSTANCE)
        }
    }
}
