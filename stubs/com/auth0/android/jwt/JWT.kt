// Stand-in for Auth0's JWT decoder: reads the claims of a token's payload (no signature check).
package com.auth0.android.jwt

import android.util.Base64
import org.json.JSONObject

class JWT(token: String) {
    private val payload: JSONObject = JSONObject(
        String(Base64.decode(token.split(".").getOrElse(1) { "" }, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING))
    )

    fun getClaim(name: String): Claim = Claim(payload.opt(name))

    class Claim(private val value: Any?) {
        fun asString(): String? = value as? String
    }
}
