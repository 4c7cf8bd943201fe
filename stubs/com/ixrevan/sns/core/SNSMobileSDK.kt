// Stand-in for the identity-check vendor SDK's entry classes (SNSMobileSDK, its Builder and the
// launched SDK): the vendor's camera/document capture and its service can't be had here. It takes
// the access token, locale, theme and state handler the app gives it; on launch it reports Ready,
// hands the applicant's documents to the vendor service named by the system property "sns.api.url"
// (the sign-up stub server plays it) and reports the review state that the service answers. A
// refused token is renewed once through the app's token handler. With no service it reports Pending.
package com.ixrevan.sns.core

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ixrevan.sns.core.data.listener.TokenExpirationHandler
import com.ixrevan.sns.core.data.model.SNSSDKState
import com.ixrevan.sns.core.presentation.helper.ThemeHelper
import com.ixrevan.sns.core.theme.SNSTheme
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class SNSMobileSDK {

    class Builder(private val activity: Activity) {
        private var accessToken = ""
        private var tokenHandler: TokenExpirationHandler? = null
        private var locale: Locale = Locale.getDefault()
        private var theme: SNSTheme? = null
        private var onStateChanged: ((SNSSDKState, SNSSDKState) -> Unit)? = null

        fun withAccessToken(token: String, onTokenExpiration: TokenExpirationHandler): Builder = apply {
            accessToken = token; tokenHandler = onTokenExpiration
        }

        fun withLocale(locale: Locale): Builder = apply { this.locale = locale }
        fun withTheme(theme: SNSTheme): Builder = apply { this.theme = theme }
        fun withHandlers(onStateChanged: ((SNSSDKState, SNSSDKState) -> Unit)? = null): Builder = apply {
            this.onStateChanged = onStateChanged
        }

        fun build(): SDK = SDK(activity, accessToken, tokenHandler, locale, theme, onStateChanged)
    }

    class SDK internal constructor(
        val activity: Activity,
        val accessToken: String,
        val tokenHandler: TokenExpirationHandler?,
        val locale: Locale,
        val theme: SNSTheme?,
        private val onStateChanged: ((SNSSDKState, SNSSDKState) -> Unit)?
    ) {
        var state: SNSSDKState = SNSSDKState.Initial
            private set

        fun launch() {
            ThemeHelper.setCurrentTheme(theme)
            report(SNSSDKState.Ready)
            Thread {
                val next = reviewState()
                Handler(Looper.getMainLooper()).post { report(next) }
            }.start()
        }

        fun dismiss() {}

        private fun report(next: SNSSDKState) {
            val old = state
            state = next
            onStateChanged?.invoke(next, old)
        }

        private fun reviewState(token: String = accessToken, renew: Boolean = true): SNSSDKState {
            val base = System.getProperty("sns.api.url").orEmpty()
            if (base.isEmpty()) return SNSSDKState.Pending
            return try {
                val connection = URL(base.trimEnd('/') + "/resources/sdk/submit").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("X-Access-Token", token)
                if (connection.responseCode == 401) {
                    // An expired token is asked of the app's handler (off the main thread); no new one leaves it unauthorized.
                    val fresh = if (renew) tokenHandler?.onTokenExpired() else null
                    return if (fresh == null) SNSSDKState.Failed.Unauthorized(null) else reviewState(fresh, false)
                }
                val json = JSONObject(connection.inputStream.bufferedReader().readText())
                val status = json.optString("reviewStatus")
                val answer = json.optString("reviewAnswer")
                when {
                    status == "completed" && answer == "GREEN" -> SNSSDKState.Approved
                    status == "completed" && json.optString("reviewRejectType") == "FINAL" -> SNSSDKState.FinallyRejected
                    status == "completed" -> SNSSDKState.TemporarilyDeclined
                    status == "init" -> SNSSDKState.Incomplete
                    else -> SNSSDKState.Pending
                }
            } catch (e: Exception) {
                SNSSDKState.Failed.NetworkError(e.toString(), e)
            }
        }
    }
}
