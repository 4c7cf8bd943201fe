/*
 * Decides which Beacon screen to open for a selector. routeWithCache stores the config context and
 * then fetches config from the cache source. On success, it maps the selector's screen and the
 * config's messaging, docs and chat flags to a ScreenResult. An already active chat short-circuits
 * routing. Otherwise drafts are synced first, a disabled feature yields HiddenResult, and a failed
 * fetch or any throwable during sync or routing yields Error.
 */
package screen

import app.chat3.AgentAvailabilityChecker
import settings.BeaconSettings
import app.chat3.ChatModel
import config.ConfigFetcher
import app.chat3.DraftSyncer
import fetch.FetchSource
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector
import com.melvinia.beacon.model.BeaconScreens

internal class ScreenRouter(
    private val cache: BeaconSettings,
    private val visibility: ChatModel,
    private val loader: DraftSyncer,
    private val featureChecker: AgentAvailabilityChecker,
    private val fetcher: ConfigFetcher,
) {
    /**
     * ConsumedResult is returned in two cases: when a chat is already active, and when chat is
     * requested and agents are available.
     */
    sealed class ScreenResult {
        data class GoToArticle(val id: String) : ScreenResult()
        object ContactFormResult : ScreenResult()
        object PreviousMessagesResult : ScreenResult()
        object ConsumedResult : ScreenResult()
        object HiddenResult : ScreenResult()
        data class Error(val exception: Throwable) : ScreenResult()
    }

    suspend fun routeWithCache(
        selector: BeaconScreenSelector,
        configContext: String,
    ): ScreenResult {
        // The context is saved before the fetch, so it is stored even when the fetch fails.
        cache.saveConfigContext(configContext)

        return fetchAndResolve(selector, FetchSource.CACHE)
    }

    private suspend fun fetchAndResolve(
        selector: BeaconScreenSelector,
        source: FetchSource,
    ): ScreenResult {
        // A fetch error is wrapped without calling resolveScreen, so hasActiveChat and sync are
        // not reached.
        return when (val result = fetcher.fetch(source)) {
            is ConfigFetcher.Result.Success -> {
                resolveScreen(selector, result.api)
            }

            is ConfigFetcher.Result.Error -> {
                ScreenResult.Error(result.exception)
            }
        }
    }

    private suspend fun resolveScreen(
        selector: BeaconScreenSelector,
        api: BeaconConfigApi,
    ): ScreenResult {
        // An active chat takes priority over the selector, so the router returns before syncing or
        // reading any config flags.
        if (visibility.hasActiveChat()) {
            return ScreenResult.ConsumedResult
        }

        // The catch also covers routing, so an unsupported screen, a missing article argument or a
        // non-String argument all come back as Error instead of propagating.
        return try {
            loader.sync()

            val messagingActivated = api.messagingEnabled
            val docsActive = api.docsEnabled
            val hasChat = api.messaging.chatEnabled

            routeScreen(selector, messagingActivated, docsActive, hasChat)
        } catch (throwable: Throwable) {
            ScreenResult.Error(throwable)
        }
    }

    private suspend fun routeScreen(
        selector: BeaconScreenSelector,
        messagingActivated: Boolean,
        docsActive: Boolean,
        hasChat: Boolean,
    ): ScreenResult {
        return when (selector.screen) {
            BeaconScreens.ARTICLE_SCREEN -> {
                // The docs flag alone decides visibility; args[0] is expected to hold the article
                // id as a String.
                screenIfEnabled(
                    isActive = docsActive,
                    screenResult = ScreenResult.GoToArticle(selector.args[0] as String)
                )
            }

            BeaconScreens.CONTACT_FORM_SCREEN -> {
                screenIfEnabled(messagingActivated, ScreenResult.ContactFormResult)
            }

            BeaconScreens.PREVIOUS_MESSAGES -> {
                screenIfEnabled(messagingActivated, ScreenResult.PreviousMessagesResult)
            }

            BeaconScreens.CHAT -> {
                checkChatAvailable(messagingActivated, hasChat)
            }

            else -> {
                // Any other screen value throws here, and resolveScreen's catch turns the
                // exception into ScreenResult.Error.
                throw IllegalArgumentException("The ${selector.screen} route is handled by the AskAnswers(home) screen.")
            }
        }
    }

    private suspend fun checkChatAvailable(
        messagingActivated: Boolean,
        hasChat: Boolean,
    ): ScreenResult {
        // Checks run in this order: a chat flag that is off hides the screen before agents are
        // queried. Example: hasChat true, no agents and messagingActivated false gives
        // HiddenResult.
        if (!hasChat) {
            return ScreenResult.HiddenResult
        }
        if (featureChecker.hasAvailableAgents()) {
            return ScreenResult.ConsumedResult
        }
        // No agents available: fall back to the contact form
        return screenIfEnabled(messagingActivated, ScreenResult.ContactFormResult)
    }

    private fun screenIfEnabled(
        isActive: Boolean,
        screenResult: ScreenResult,
    ): ScreenResult {
        return if (isActive) {
            screenResult
        } else {
            ScreenResult.HiddenResult
        }
    }
}
