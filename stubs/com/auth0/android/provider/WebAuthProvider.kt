// Stand-in for the Auth0 sign-in SDK's browser login (a sign-in service that is not rebuilt here):
// it takes the login settings, and as there is no browser sign-in on this machine, start() reports
// that the user cancelled.
package com.auth0.android.provider

import android.content.Context
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials

object WebAuthProvider {
    @JvmStatic
    fun login(account: Auth0): Builder = Builder(account)

    class Builder internal constructor(val account: Auth0) {
        var scheme = "https"; var connection = ""; var redirectUri = ""; var scope = ""; var audience = ""
        fun withScheme(scheme: String) = apply { this.scheme = scheme }
        fun withConnection(connection: String) = apply { this.connection = connection }
        fun withRedirectUri(redirectUri: String) = apply { this.redirectUri = redirectUri }
        fun withScope(scope: String) = apply { this.scope = scope }
        fun withAudience(audience: String) = apply { this.audience = audience }

        fun start(context: Context, callback: Callback<Credentials, AuthenticationException>) {
            callback.onFailure(AuthenticationException("a0.authentication_canceled", "No browser sign-in here: $connection"))
        }
    }
}
