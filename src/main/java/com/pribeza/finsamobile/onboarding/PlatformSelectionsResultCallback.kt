package com.pribeza.finsamobile.onboarding

import app.logging.AppLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Callback class for handling the result of a platform selections search.
 *
 * @param continuation The continuation to be resumed with the result
 * of the platform selections search.
 */
internal class PlatformSelectionsResultCallback(
    private val continuation: Continuation<OnboardingAPI.PlatformSelectionData?>,
) {
    /**
     * Handles the result of a platform selections search.
     *
     * @param result The parsed platform selections, or null if parsing failed.
     */
    fun onResult(result: OnboardingAPI.PlatformSelectionData?) {
        // Selections are saved before resuming, so the caller finds them stored. Each instance
        // must deliver only one result, since a continuation can be resumed just once.
        if (result != null) {
            OnboardingAPI.savePlatformSelections(result)
            continuation.resume(result) // Resume the coroutine with the platform selections
        } else {
            AppLog.debug("Failed to parse response")
            continuation.resume(null) // Resume with null in case of error
        }
    }
}
