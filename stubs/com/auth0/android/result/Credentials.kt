// Stand-in for the Auth0 sign-in SDK's credentials (a sign-in service that is not rebuilt here).
package com.auth0.android.result

class Credentials(val idToken: String, val accessToken: String, val type: String = "Bearer")
