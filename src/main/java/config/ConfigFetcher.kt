/*
 * Returns the config wrapped in a Result, turning any exception into `Result.Error`. A CACHE
 * request with a valid stored config is answered from settings; any other request goes to the chat
 * service, and the reply is saved first.
 */
package config

import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.data.remote.chat.ChatService
import fetch.FetchSource
import settings.BeaconSettings

/** The beacon's config: the stored one when asked for the cache and valid, else fetched and stored. */
internal class ConfigFetcher(private val settings: BeaconSettings, private val service: ChatService) {
    sealed class Result {
        data class Success(val api: BeaconConfigApi) : Result()
        data class Error(val exception: Throwable) : Result()
    }

    suspend fun fetch(source: FetchSource): Result = try {
        val cached = settings.configWithOverrides
        if (source == FetchSource.CACHE && cached.isValid()) {
            Result.Success(cached)
        } else {
            settings.saveConfig(service.config(settings.beaconId.orEmpty()))
            // Returned as `settings.configWithOverrides` presents it after saving, not as fetched.
            Result.Success(settings.configWithOverrides)
        }
    } catch (e: Exception) {
        Result.Error(e)
    }
}
