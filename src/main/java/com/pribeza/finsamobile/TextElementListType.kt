/*
 * Captures List<TextElement> as a runtime type so Gson can deserialize lists of elements.
 */
package com.pribeza.finsamobile

import com.pribeza.finsamobile.onboarding.PrismicContentManager
import com.google.gson.reflect.TypeToken

class TextElementListType : TypeToken<List<PrismicContentManager.TextElement>>()
