// Stand-in for the Auth0 sign-in SDK's error (a sign-in service that is not rebuilt here).
package com.auth0.android.authentication

class AuthenticationException(val code: String, description: String) : Exception(description) {
    val isCanceled: Boolean get() = code == "a0.authentication_canceled"
}
