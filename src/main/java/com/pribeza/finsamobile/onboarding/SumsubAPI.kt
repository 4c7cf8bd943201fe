/*
 * Runs identity-verification onboarding against the backend at OnboardingAPI.siteUrl.
 * beginOnboarding builds a user tag and calls createApplicant. Its callback stores the applicant
 * id and calls requestAccessToken, whose callback passes the token to startVerification, which
 * launches the SNSMobileSDK on the UI thread. Every call except registerWithSumsub is signed with
 * an HMAC-SHA256 of timestamp, method, path and body, sent with the app token. The companion
 * object holds the shared state (applicant id, user tag and launched sdk), so fetchReviewStatus
 * depends on a create call having stored an id first.
 */
package com.pribeza.finsamobile.onboarding

import android.app.Activity
import android.content.Context
import android.graphics.Color
import androidx.annotation.Keep
import app.logging.AppLog
import com.pribeza.finsamobile.util.bytesToHex
import com.google.gson.Gson
import com.ixrevan.sns.core.SNSMobileSDK
import com.ixrevan.sns.core.data.listener.TokenExpirationHandler
import com.ixrevan.sns.core.data.model.SNSSDKState
import com.ixrevan.sns.core.theme.ColorsScope
import com.ixrevan.sns.core.theme.MetricsScope
import com.ixrevan.sns.core.theme.SNSTheme
import com.ixrevan.sns.core.theme.SNSThemeColor
import com.ixrevan.sns.core.theme.colors
import com.ixrevan.sns.core.theme.metrics
import java.net.URLEncoder
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Holds no instance state: all behaviour lives in the named companion object, and the nested data
 * classes are the JSON shapes that Gson reads.
 */
class SumsubAPI {
    companion object SumsubService {
        private val appToken = "YOUR_SUMSUB_APP_TOKEN"
        private val secretKey = "YOUR_SUMSUB_SECRET_KEY"
        /**
         * A getter rather than a stored value, so each request re-reads OnboardingAPI.siteUrl and
         * picks up any change to it.
         */
        private val baseUrl get() = OnboardingAPI.siteUrl
        /**
         * Written only by beginOnboarding; it keeps the most recent tag, and later calls overwrite
         * it.
         */
        private var externalUserTag : String = ""
        /**
         * Stays empty until CreateApplicantCallback stores an id from a 2xx or 409 response;
         * fetchReviewStatus builds its request path from this value.
         */
        private var applicantId : String = ""
        fun getApplicantId() : String {
            return this.applicantId
        }
        fun setApplicantId(applicantId  : String) {
            this.applicantId = applicantId
        }
        /**
         * Assigned inside launchSdk on the UI thread, and each launch replaces the previous
         * instance; reading it before the first launch throws
         * UninitializedPropertyAccessException.
         */
        lateinit var sdk : SNSMobileSDK.SDK

        private fun escapeUrlChars(inputString: String): String {
            val encodedPound = URLEncoder.encode("#", "UTF-8")
            val encodedAt = URLEncoder.encode("@", "UTF-8")
            val encodedPlus = URLEncoder.encode("+", "UTF-8")

            return inputString
                .replace("#", encodedPound)
                .replace("@", encodedAt)
                .replace("+", encodedPlus)
        }

        /**
         * The SDK calls this with the new state first and the old one second. The method only
         * logs, at a level chosen by the state, and then forwards the new state to the caller's
         * callback whatever the branch.
         */
        private fun onSdkStateChanged(
            callback: (SNSSDKState) -> Unit,
            new: SNSSDKState,
            old: SNSSDKState
        ) {
            AppLog.verbose("onSDKStateChangedHandler: $old -> $new")

            // Among Failed subtypes, InitialLoadingFailed, NetworkError, Unauthorized and Unknown
            // are logged as errors with their exception, and the remaining subtypes at debug
            // level.
            when (new) {
                is SNSSDKState.Ready -> AppLog.verbose("SDK is ready")
                is SNSSDKState.Failed ->
                    when (new) {
                        is SNSSDKState.Failed.ApplicantNotFound -> AppLog.debug(new.message)
                        is SNSSDKState.Failed.ApplicantMisconfigured -> AppLog.debug(new.message)
                        is SNSSDKState.Failed.InitialLoadingFailed -> AppLog.error(new.exception,
                            "Initial loading error"
                        )

                        is SNSSDKState.Failed.InvalidParameters -> AppLog.debug(new.message)
                        is SNSSDKState.Failed.NetworkError -> AppLog.error(new.exception, new.message)
                        is SNSSDKState.Failed.Unauthorized -> AppLog.error(new.exception,
                            "Invalid token or a token can't be refreshed by the SDK. Please, check your token expiration handler"
                        )

                        is SNSSDKState.Failed.Unknown -> AppLog.error(new.exception, "Unknown error")
                    }

                is SNSSDKState.Initial -> AppLog.verbose("No verification steps are passed yet")
                is SNSSDKState.Incomplete -> AppLog.verbose("Some but not all verification steps are passed over")
                is SNSSDKState.Pending -> AppLog.verbose("Verification is in pending state")
                is SNSSDKState.FinallyRejected -> AppLog.verbose("Applicant has been finally rejected")
                is SNSSDKState.TemporarilyDeclined -> AppLog.verbose("Applicant has been temporarily declined")
                is SNSSDKState.Approved -> AppLog.verbose("Applicant has been approved")
                is SNSSDKState.ActionCompleted -> {
                    AppLog.verbose("Applicant action has been completed")

                    val (actionId, type, answer, payload) = new
                }
            }

            // should be always used
            callback(new)
        }

        /**
         * Builds and starts the SDK from a token, a token-refresh handler, a language and a state
         * handler. It must run on the main thread, which startVerification ensures.
         */
        private fun launchSdk(context: Context,
                              accessToken: String,
                              tokenExpirationHandler: TokenExpirationHandler,
                              language: String,
                              stateHandler: (SNSSDKState, SNSSDKState) -> Unit,
                              callback: (SNSSDKState) -> Unit
        ) {
            // SNSTheme takes a receiver lambda, so this refers to the theme being built, which
            // configureTheme fills with colours and metrics.
            val theme = SNSTheme {
                configureTheme(this)
            }

            // The builder needs an Activity; any other Context fails here with ClassCastException.
            // The locale drops a -ch suffix, so de-ch becomes de while fr stays fr.
            sdk =
                SNSMobileSDK.Builder(context as Activity)
                    .withAccessToken(accessToken, tokenExpirationHandler) // token update callback, will be called on token expiration
                    .withLocale(Locale(language.replace("-ch","")))
                    .withTheme(theme)
                    .withHandlers(onStateChanged = stateHandler)
                    .build()
            sdk.launch()
            // Reports Initial to the caller right after launch, before the SDK sends any state of
            // its own through stateHandler.
            callback(SNSSDKState.Initial)
        }

        /**
         * Applies colours first and then metrics to the theme being built; both helpers only set
         * values, so their order does not change the result.
         */
        private fun configureTheme(theme: SNSTheme) {
            theme.colors { applyColors(this) }
            theme.metrics { applyMetrics(this) }
        }

        /**
         * Color.parseColor throws IllegalArgumentException on a malformed string, so any edited
         * value must keep the #RRGGBB form used here.
         */
        private fun applyColors(scope: ColorsScope) {
            scope.setFieldTint(SNSThemeColor(Color.parseColor("#FC5000")))
            scope.setFieldContent(SNSThemeColor(Color.parseColor("#0A1E32")))
            scope.setPrimaryButtonBackground(SNSThemeColor(Color.parseColor("#0A1E32")))
            scope.setPrimaryButtonBackgroundHighlighted(SNSThemeColor(Color.parseColor("#475665")))
            scope.setPrimaryButtonContent(SNSThemeColor(Color.parseColor("#FFFFFF")))
            scope.setPrimaryButtonContentHighlighted(SNSThemeColor(Color.parseColor("#FFFFFF")))
            scope.setSecondaryButtonBackground(SNSThemeColor(Color.parseColor("#FFFFFF")))
            scope.setSecondaryButtonContent(SNSThemeColor(Color.parseColor("#1765FF")))
            scope.setBackgroundCommon(SNSThemeColor(Color.parseColor("#FFFFFF")))
            scope.setBackgroundNeutral(SNSThemeColor(Color.parseColor("#f0f1f2")))
            scope.setBottomSheetBackground(SNSThemeColor(Color.parseColor("#FFFFFF")))
            scope.setPrimaryButtonBackgroundDisabled(SNSThemeColor(Color.parseColor("#b5b5b5")))
            scope.setPrimaryButtonContentDisabled(SNSThemeColor(Color.parseColor("#747475")))
            scope.setContentStrong(SNSThemeColor(Color.parseColor("#0A1E32")))
            scope.setContentNeutral(SNSThemeColor(Color.parseColor("#0A1E32")))
            scope.setContentWeak(SNSThemeColor(Color.parseColor("#a3aab2")))
        }

        /**
         * Sets the only metric changed from the SDK defaults: a card border width of 1.0f.
         */
        private fun applyMetrics(scope: MetricsScope) {
            scope.setCardBorderWidth(1.0f)
        }

        /**
         * Handed to the SDK as its TokenExpirationHandler; each expiry is answered with a fresh
         * token fetched for the same externalUserId.
         */
        private class ExpiredTokenHandler (
            private val externalUserId: String,
            private val context: Context,
            private val language: String,
            private val callback: (SNSSDKState) -> Unit
        ) : TokenExpirationHandler {
            /**
             * Blocking: the SDK waits for this return value. A null result means the network fetch
             * failed or the backend gave no token.
             */
            override fun onTokenExpired(): String? {
                // Token expired, the SDK asking for a new one

                return fetchAccessTokenSync(externalUserId)
            }
        }


        /**
         * Posts the external user id to create an applicant at basic-kyc-level, then returns at
         * once; the rest of the flow continues in CreateApplicantCallback on an OkHttp thread.
         */
        fun createApplicant(
            externalUserID: String,
            context: Context,
            language:String,
            onSDKStateChanged: (SNSSDKState) -> Unit
        ) {

            val jsonObject = JSONObject()
            jsonObject.put("externalUserId", externalUserID)
            val requestBody: String = jsonObject.toString()
            // Unix time in whole seconds, so 1234567 ms becomes "1234"; the same string goes into
            // both the signature and the X-App-Access-Ts header.
            val ts = (Date().time / 1000L).toString()
            val url = baseUrl + "/resources/applicants?levelName=basic-kyc-level"

            val sigStr = ts + "POST" + "/resources/applicants?levelName=basic-kyc-level" + requestBody
            var sig: String = hmacSha256(sigStr, secretKey);

            val client = OkHttpClient()
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val requestBodyFinal = requestBody.toRequestBody(mediaType)

            val request = Request.Builder()
                .url(url)
                .post(requestBodyFinal)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-App-Token", appToken)
                .addHeader("X-App-Access-Sig", sig)
                .addHeader("X-App-Access-Ts", ts)
                .build()

            // enqueue runs the request asynchronously; the callback receives the user id, context
            // and language it needs to continue the chain.
            client.newCall(request).enqueue(CreateApplicantCallback(externalUserID, context, language, onSDKStateChanged))
        }

        /**
         * Continues the onboarding chain after the create-applicant request, so that a new
         * applicant and an existing one both move on to requesting an access token.
         */
        private class CreateApplicantCallback(
            private val externalUserId: String,
            private val context: Context,
            private val language: String,
            private val callback: (SNSSDKState) -> Unit
        ) : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                // Turns a transport failure into a NetworkError state, falling back to "Network
                // error" when the exception has no message.
                callback(SNSSDKState.Failed.NetworkError(message = e.message ?: "Network error", exception = e))
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val responseData = response.body?.string()
                    println("Raw 2: ${responseData}")
                    val json = JSONObject(responseData)
                    // optString returns an empty string when the JSON has no id field, so the
                    // stored id can end up empty.
                    setApplicantId(json.optString("id"))

                    requestAccessToken(externalUserId, context, language, callback)
                } else if (response.code == 409){
                    //409 - conflict if applicant already exists
                    val errorData = response.body?.string()
                    println("Raw 3: ${errorData}")
                    val json = JSONObject(errorData)
                    val description = json.optString("description")
                    // For a description ending "already exists: abc123", the stored id becomes
                    // abc123 after trimming; without that marker it becomes an empty string.
                    setApplicantId(if (description.contains("already exists:")) {
                        description.substringAfter("already exists:").trim()
                    } else {
                        ""
                    })
                    requestAccessToken(externalUserId, context, language, callback)
                } else {
                    val statusCode = response.code
                    val errorData = response.body?.string()
                    println("Error: Status Code = $statusCode, Error Body = $errorData")
                }
            }
        }

        /**
         * Signs data with key as UTF-8 bytes and returns the MAC as hex text, lowercased with
         * Locale.ROOT so the output does not depend on the device locale. Every signed request in
         * this class uses it with secretKey.
         */
        fun hmacSha256(data: String, key: String): String {
            val hmacSha256 = "HmacSHA256"
            val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), hmacSha256)
            val mac = Mac.getInstance(hmacSha256)
            mac.init(secretKey)
            val bytes = mac.doFinal(data.toByteArray(Charsets.UTF_8))

            return bytesToHex(bytes).lowercase(Locale.ROOT)
        }

        /**
         * Synchronous version of requestAccessToken, used only from ExpiredTokenHandler; it blocks
         * the calling thread until the backend answers.
         */
        private fun fetchAccessTokenSync(externalUserID: String): String? {
            val endPoint = "/resources/accessTokens?userId=" + escapeUrlChars(externalUserID) + "&levelName=basic-kyc-level"
            val ts = (Date().time / 1000L).toString()
            // The body is empty, so the signed string is just timestamp, POST and endpoint, the
            // same scheme requestAccessToken uses.
            val sig: String = hmacSha256(ts + "POST" + endPoint, secretKey)
            val request = Request.Builder()
                .url(baseUrl + endPoint)
                .post(RequestBody.create(null, ByteArray(0)))
                .addHeader("Content-Type", "application/json")
                .addHeader("X-App-Token", appToken)
                .addHeader("X-App-Access-Sig", sig)
                .addHeader("X-App-Access-Ts", ts)
                .build()
            return try {
                // use closes the response on every path; a non-2xx status or a missing token
                // yields null.
                OkHttpClient().newCall(request).execute().use { response ->
                    if (response.isSuccessful) Gson().fromJson(response.body?.string(), KYCTokenResponse::class.java)?.token else null
                }
            } catch (e: IOException) {
                // Only IOException is caught; a Gson parsing exception on a malformed body passes
                // through to the SDK's caller.
                null
            }
        }

        /**
         * Requests an SDK access token for the user at basic-kyc-level and hands it to
         * AccessTokenCallback, which starts verification.
         */
        fun requestAccessToken(externalUserID : String,
                               context: Context,
                               language:String,
                               onSDKStateChanged: (SNSSDKState) -> Unit) {
            val endPoint = "/resources/accessTokens?userId=" + escapeUrlChars(externalUserID) + "&levelName=basic-kyc-level"
            val ts = (Date().time / 1000L).toString()

            val sigString = ts + "POST" + endPoint
            val sig: String = hmacSha256(sigString, secretKey);
            val url = baseUrl + endPoint

            val emptyBody = ByteArray(0)

            val client = OkHttpClient()
            // A zero-length body with no media type, because OkHttp requires a body for POST and
            // the signature assumes the body is empty.
            val requestBody = RequestBody.create(null, emptyBody)
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-App-Token", appToken)
                .addHeader("X-App-Access-Sig", sig)
                .addHeader("X-App-Access-Ts", ts)
                .build()

            client.newCall(request).enqueue(AccessTokenCallback(externalUserID, context,language, onSDKStateChanged))
        }

        /**
         * Bridges the token response to startVerification; on a non-2xx response it reports a
         * NetworkError that carries the status code.
         */
        private class AccessTokenCallback(
            private val externalUserId : String,
            private val context: Context,
            private val language: String,
            private val callback: (SNSSDKState) -> Unit
        ) : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback(SNSSDKState.Failed.NetworkError(message = e.message ?: "Network error", exception = e))
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    val tokenJSON = response.body?.string()
                    val gson  = Gson()

                    // Reads the token field of the JSON into KYCTokenResponse.
                    val tokenResponse = gson.fromJson(tokenJSON, KYCTokenResponse::class.java)

                    startVerification(tokenResponse.token, externalUserId, context, language, callback)
                } else {
                    val statusCode = response.code
                    // Closed explicitly because the body is never read on this path.
                    response.close()
                    callback(SNSSDKState.Failed.NetworkError(message = "Access token request failed: $statusCode", exception = IOException("Unexpected code $statusCode")))
                }
            }
        }

        /**
         * Wraps the caller's callback into a token-expiry handler and a state handler, then
         * launches the SDK. Because it is usually reached from an OkHttp callback thread, it must
         * move onto the UI thread before building any UI.
         */
        fun startVerification(
            accessToken: String,
            externalUserID: String,
            context: Context,
            language:String,
            onSDKStateChanged: (SNSSDKState) -> Unit
        ) {
            // The handler keeps the external user id so that later token refreshes target the same
            // user.
            val tokenExpirationHandler: TokenExpirationHandler =
                ExpiredTokenHandler (
                    externalUserID, context,language, onSDKStateChanged
                )

            // The SDK passes the new state first and the previous state second
            val stateHandler = { new: SNSSDKState, old: SNSSDKState ->
                onSdkStateChanged(
                    onSDKStateChanged,
                    new,
                    old
                )
            }

            val activity = context as Activity
            // OkHttp delivers callbacks on background threads, and the SDK builds UI, so the
            // launch is posted to the Activity's main thread.
            activity.runOnUiThread {
                launchSdk(
                    context,
                    accessToken,
                    tokenExpirationHandler,
                    language,
                    stateHandler,
                    onSDKStateChanged
                )
            }
        }

        // Registers the brand and email with the backend's Sumsub signup endpoint.
        fun registerWithSumsub(brandID: String,
                               email: String,
                               completion: (SumsubApiResponse?, String) -> Unit) {
            // Instantiates the OkHttpClient object for our web requests
            val client = OkHttpClient()
            // Unlike the other calls, this one authenticates with OnboardingAPI's bearer token and
            // sends no HMAC headers.
            val url = OnboardingAPI.siteUrl + "/signup/api/sumsub"

            val gson = Gson()
            val postData = mapOf(
                "brand" to brandID,
                "email" to email
            )
            val jsonBody = gson.toJson(postData)
            val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
            val requestBody: RequestBody = jsonBody.toRequestBody(mediaType)

            val request = Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization","Bearer ${OnboardingAPI.bearerToken}")
                .post(requestBody)
                .build()

            client.newCall(request).enqueue(SignupCallback(gson, completion))
        }

        /**
         * Turns the signup response into the completion's pair: a parsed response with "Success",
         * or null with a message for a network or HTTP failure.
         */
        private class SignupCallback(
            private val gson: Gson,
            private val completion: (SumsubApiResponse?, String) -> Unit
        ) : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
                completion(null, "Network error: ${e.localizedMessage}")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response whether or not the body was read.
                response.use {
                    if (response.isSuccessful) {
                        val responseData = response.body?.string()
                        val sumsubResponse = gson.fromJson(responseData, SumsubApiResponse::class.java)

                        completion(sumsubResponse, "Success")
                    }  else {
                        // response.message is the HTTP reason phrase, which can be empty over
                        // HTTP/2.
                        completion(null, "Unsuccessful: ${response.message}")
                    }
                }
            }
        }

        /**
         * Reduces the applicant JSON to review.reviewStatus; any failure, including a non-2xx
         * status, gives null to the completion.
         */
        private class ApplicantReviewCallback(
            private val completion: (String?) -> Unit
        ) : Callback{
            override fun onFailure(call: Call, e: IOException) {
                completion(null)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful){
                    val applicantJSON = response.body?.string()
                    println("Raw JSON2: ${applicantJSON}")

                    val gson  = Gson()
                    val applicantStatusResponse = gson.fromJson(applicantJSON, SumsubApplicantStatusResponse::class.java)
                    // review is declared non-null, but reviewStatus itself may be null, and that
                    // null goes on to the completion.
                    val reviewStatus = applicantStatusResponse.review.reviewStatus
                    completion(reviewStatus)

                } else {
                    println("Raw JSON: ${response}.message")
                    println("Unsuccessful: ${response.message}")
                    // Closed because the body is not read when the status is not successful.
                    response.close()
                    completion(null)
                }
            }

        }

        // Fetches the current review status of the stored applicant
        fun fetchReviewStatus(
            email: String,
            brand: String,
            completion: (String?) -> Unit
        ) {
            // Uses the stored applicant id, giving /resources/applicants/abc123/one for id abc123;
            // the email and brand arguments do not take part in the request.
            val url = "/resources/applicants/" + getApplicantId() + "/one"
            val ts = (Date().time / 1000L).toString()

            // A GET has no body, so the signed string is timestamp, GET and path.
            val sigString = ts + "GET" + url
            val sig: String = hmacSha256(sigString, secretKey);
            val fullUrl = baseUrl + url

            val client = OkHttpClient()

            val request = Request.Builder()
                .url(fullUrl).get()
                .addHeader("X-App-Token",appToken)
                .addHeader("X-App-Access-Sig",sig)
                .addHeader("X-App-Access-Ts",ts)
                .build()

            client.newCall(request).enqueue(ApplicantReviewCallback(completion))
        }

        // Builds the external user tag from email and brand and starts the Sumsub flow
        // by calling createApplicant directly
        fun beginOnboarding(
            context: Context,
            brand_id: String,
            email: String,
            language: String,
            onSDKStateChanged: (SNSSDKState) -> Unit){
            externalUserTag = email + "#tn_" + brand_id
            createApplicant(externalUserTag,context, language, onSDKStateChanged)
        }
    }

    @Keep
    data class KYCTokenResponse(
        val token:String
    )

    /**
     * Shape of the applicant JSON read by ApplicantReviewCallback; only review.reviewStatus is
     * used in this file.
     */
    @Keep
    data class SumsubApplicantStatusResponse(
        val id: String?,
        val createdAt: String?,
        val key: String?,
        val clientId: String?,
        val inspectionId: String?,
        val externalUserId: String?,
        val info: Info?,
        val applicantPlatform: String,
        val ipCountry: String?,
        val review: Review,
        val type: String?
    ) {
        @Keep
        data class Info(
            val firstName: String?,
            val firstNameEn: String?,
            val dob: String?,
            val country: String?,
            val nationality: String?
        )
        /**
         * Review details of the applicant; most fields are nullable so that missing JSON keys map
         * to null.
         */
        @Keep
        data class Review(
            val reviewId: String?,
            val attemptId: String?,
            val attemptCnt: Int?,
            val assignId: String?, // This can be null, thus using String?
            val levelName: String?,
            val createDate: String?,
            val expireDate: String?,
            val reviewReasonCode: String?, // This can be null, thus using String?
            val reviewStatus: String?,
            val priority: Int?
        )
    }
    /**
     * Signup response parsed by SignupCallback and passed unchanged to the registerWithSumsub
     * caller.
     */
    @Keep
    data class SumsubApiResponse(
        val info: SumsubInfo,
        val id: String
    )
    /**
     * Applicant info from the signup response; its addresses list uses SumsubAddress.
     */
    @Keep
    data class SumsubInfo(
        val addresses: List<SumsubAddress>,
        val dob : String,
        val firstName: String,
        val lastName: String?,
        val country: String
    )
    /**
     * One entry in SumsubInfo's addresses list, mapped field by field from the signup JSON.
     */
    @Keep
    data class SumsubAddress(
        val street: String,
        val subStreet: String,
        val town: String,
        val state: String,
        val postCode: String
    )
}
