/*
 * Reads and removes the sign-in token stored in the accounts preferences, and asks
 * LoginStateManager whether it is still valid.
 */
package com.pribeza.finsamobile.util

import android.content.Context
import app.login.LoginStateManager

/**
 * The stored sign-in token, kept in the "accounts" preferences that LoginStateManager reads.
 */
class AuthZeroManager(context: Context) {
    private val prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE)
    private val loginState = LoginStateManager(context)

    fun isTokenExpired(): Boolean = !loginState.isAuth0TokenValid()

    fun fetchStoredToken(callback: (String) -> Unit) {
        // Calls back at once with the token, or with an empty string when none is stored.
        callback(prefs.getString("auth0_token", null) ?: "")
    }

    fun clearStoredToken() {
        prefs.edit().remove("auth0_token").apply()
    }
}
