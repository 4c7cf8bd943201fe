// Stand-in for the Auth0 sign-in SDK's result callback (a sign-in service that is not rebuilt here).
package com.auth0.android.callback

interface Callback<T, U : Exception> {
    fun onSuccess(result: T)
    fun onFailure(error: U)
}
