/*
 * Declares how Koin builds the SDK's objects. All but the two view model factories are singles,
 * each created on its first request and then reused. A bare get() fills a constructor argument by
 * looking up its declared type, so each requested type needs one matching definition. The chain
 * runs from preferences and the chat database with its DAOs, through one Retrofit with its
 * services, to the Pusher realtime client, and up to chat, docs, header and notification objects.
 * The API base URL, the realtime host and port, and the realtime key come from resources.
 */
package di

import android.content.Context
import com.melvinia.beacon.internal.presentation.ui.chat.header.ChatHeaderReducer
import com.melvinia.beacon.internal.presentation.ui.chat.rating.ChatRatingReducer
import com.melvinia.common.mvi.MviCoroutineConfig
import com.melvinia.common.mvi.MviViewModel
import coroutines.AppCoroutineScope
import coroutines.DispatcherProvider
import org.koin.core.qualifier.named
import api.ThreadsApi
import app.chat2.BeaconApiClient
import app.http.interceptors.DeviceIdInterceptor
import app.http.interceptors.OriginInterceptor
import app.http.interceptors.UserAgentInterceptor
import app.chat2.BeaconApiRepository
import app.conversation.ListMapper
import app.conversation.MessageSubmitter
import app.conversation.ThreadsFetcher
import article.ArticleHtml
import app.beacon.ui.AttachmentCache
import app.beacon.ui.ColorResolver
import app.beacon.ui.ToolbarColorState
import app.notification.BeaconNotificationHelper
import app.notification.NotificationHelper
import app.notification2.ChatNotifier
import app.notification2.ConversationNotifier
import core.NotificationManager2
import app.beacon.ui.AttachmentFileManager
import app.beacon.ui.ChatStateStore
import app.beacon.ui.LocalizedStrings
import app.chat.ChatEventCache
import app.chat.ChatEventRepository
import app.chat.ChatPreferences
import app.chat.ChatRepository
import app.chat.ConversationSource
import app.chat.UserDataSource
import app.chat.UserMapper
import app.chat3.AgentAvailabilityChecker
import app.chat3.BeaconSession
import app.chat3.ChatAttachmentSender
import app.chat3.ChatCacheReset
import app.chat3.ChatEventSync
import app.chat3.ChatModel
import app.chat3.ChatStarter
import app.chat3.CustomerRepository
import app.chat3.DraftStore
import app.chat3.DraftSyncer
import app.chat3.EnvelopeFetcher
import app.chat3.EventRepository
import app.chat3.MessageRepository
import app.chat3.RateChat
import app.chat3.TypingNotifier
import app.chat3.UserApiMapper
import beacon.config.BeaconMoshi
import beacon.config.BeaconPreferences
import com.melvinia.beacon.internal.data.local.db.ChatDatabase
import com.melvinia.beacon.internal.data.realtime.RealtimeEventHandler
import com.melvinia.beacon.internal.data.realtime.RealtimeEventParser
import com.melvinia.beacon.internal.data.realtime.pusher.PusherAuthorizer
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPresenceChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherPrivateChannelEventListener
import com.melvinia.beacon.internal.data.realtime.pusher.PusherService
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatErrorHandler
import com.melvinia.beacon.internal.data.remote.chat.ChatService
import com.melvinia.beacon.internal.core.util.DeviceInformation
import com.melvinia.beacon.internal.core.util.SDKInformation
import com.melvinia.beacon.ui.R
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import config.ConfigFetcher
import json.BeaconStorage
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit
import screen.ScreenRouter
import settings.BeaconSettings
import typing.AgentTypingUseCase
import typing.RealtimeAuthBlockingUseCase

/** The SDK's parts, started by the app with startKoin. Hosts come from the SDK's string resources. */
val beaconModule = module {
    // The existing instance is registered under the BeaconStorage interface, so any
    // get<BeaconStorage>() receives it, including the Retrofit converter below.
    single<BeaconStorage> { BeaconMoshi.INSTANCE }
    // The host app's label is read once, when this single is first built, and is passed on with
    // the private preferences file.
    single<BeaconSettings> {
        val context = androidContext()
        BeaconPreferences(
            context.getSharedPreferences("com.melvinia.beacon.prefs", Context.MODE_PRIVATE),
            hostAppName = context.applicationInfo.loadLabel(context.packageManager).toString()
        )
    }
    single { LocalizedStrings(androidContext().resources, get()) }

    // chat store and session
    single<ChatEventCache> { ChatPreferences(androidContext()) }
    // One database instance, and each of the DAOs below is taken from it, so they all come from
    // the same database object.
    single { ChatDatabase(androidContext()) }
    single { get<ChatDatabase>().chatEnvelopeDao }
    single { get<ChatDatabase>().chatEventDao }
    single { get<ChatDatabase>().attachmentDao }
    single { get<ChatDatabase>().unfurledMediaDao }
    single { UserDataSource(get()) }
    single { UserMapper() }
    single { ConversationSource(get()) }
    single { AttachmentCache() }
    single { AttachmentFileManager(androidContext(), get()) }
    single { ChatStateStore(get(), get()) }
    single { ChatCacheReset(get(), get(), get()) }

    // chat API
    single {
        // One Retrofit serves both APIs. Every request passes through the origin, device-id and
        // user-agent interceptors in the order they are added, and bodies are converted with the
        // BeaconStorage codecs.
        Retrofit.Builder()
            .baseUrl(androidContext().getString(R.string.hs_beacon_api_base_url))
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(OriginInterceptor(SDKInformation()))
                    .addInterceptor(DeviceIdInterceptor(get()))
                    .addInterceptor(UserAgentInterceptor(get(), DeviceInformation(), SDKInformation()))
                    .build()
            )
            .addConverterFactory(get<BeaconStorage>().converterFactory)
            .build()
    }
    // Both services are proxies from the single Retrofit, so they share its client and
    // interceptors.
    single<ChatService> { get<Retrofit>().create(ChatService::class.java) }
    single<ThreadsApi> { get<Retrofit>().create(ThreadsApi::class.java) }
    single {
        val store = get<ChatStateStore>()
        // checkNotNull throws IllegalStateException for an attachment whose localUri is null, so
        // an attachment can be uploaded only once it has a local Uri.
        ChatApiClient(get(), get(), get()) { attachment -> store.createFormPart(checkNotNull(attachment.localUri), attachment.name) }
    }
    single { ChatErrorHandler() }
    single { ChatRepository(get(), get(), get(), get(), get()) }
    single { ChatEventRepository(get(), get(), get(), get(), get(), get(), get()) }
    single { ConfigFetcher(get(), get()) }

    // starting and running a chat
    single { ChatModel(get()) }
    single { BeaconSession(get()) }
    single { CustomerRepository() }
    single { DraftStore() }
    single { MessageRepository(get(), get(), get()) }
    single { DraftSyncer(get(), get()) }
    single { UserApiMapper(get()) }
    single { EnvelopeFetcher(get(), get()) }
    single { EventRepository(get(), get()) }
    single { AgentAvailabilityChecker(get(), get()) }
    // ChatStarter takes eleven collaborators, each resolved by type, so a new constructor
    // parameter needs a matching get() here.
    single { ChatStarter(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
    single { ChatEventSync(get(), get(), get()) }
    single { ChatAttachmentSender(get(), get(), get(), get()) }
    single { RateChat(get(), get()) }
    single { ScreenRouter(get(), get(), get(), get(), get()) }

    // docs and the contact form
    single { ArticleHtml() }
    // Bound only as BeaconApiRepository, so parameters typed to that interface receive this
    // client.
    single<BeaconApiRepository> { BeaconApiClient(get()) }
    single { ListMapper(get()) }
    single { MessageSubmitter(get(), get(), get(), get(), get()) }
    single { ThreadsFetcher(get()) }

    // realtime
    single { AgentTypingUseCase(get(), get(), get()) }
    single { RealtimeEventParser(get()) }
    single { RealtimeEventHandler(get(), get(), get(), get(), get(), get()) }
    single { PusherPresenceChannelEventListener(get()) }
    single { PusherPrivateChannelEventListener(get()) }
    single { RealtimeAuthBlockingUseCase(get()) }
    single { PusherAuthorizer(get()) }
    // The realtime client takes its host, WebSocket port and app key from resources, and it
    // authorizes channels through the PusherAuthorizer single.
    single {
        val context = androidContext()
        val options = PusherOptions()
            .setHost(context.getString(R.string.hs_beacon_realtime_host))
            .setWsPort(context.resources.getInteger(R.integer.hs_beacon_realtime_port))
            .setUseTLS(false)
            .setAuthorizer(get<PusherAuthorizer>())
        Pusher(context.getString(R.string.hs_beacon_realtime_key), options)
    }
    single { PusherService(get(), get(), get(), get(), get(), get()) }
    single { TypingNotifier(get(), get()) }

    // the chat header
    single { MviCoroutineConfig(DispatcherProvider(), AppCoroutineScope(), null) }
    // factory builds a new reducer and view model on each request. The named qualifier is what
    // tells the header's MviViewModel apart from the rating one, so callers must ask for it by
    // name.
    factory(named("CV_CHAT_HEADER")) { MviViewModel(ChatHeaderReducer(get(), get())) }
    factory(named("CV_CHAT_RATING")) { MviViewModel(ChatRatingReducer(get(), get())) }

    // notifications
    single<ColorResolver> { ToolbarColorState(androidContext(), get()) }
    single { NotificationManager2(androidContext()) }
    single<NotificationHelper> { BeaconNotificationHelper(androidContext(), get(), get(), get()) }
    single { ChatNotifier(androidContext(), get(), get(), get(), get()) }
    single { ConversationNotifier(androidContext(), get(), get(), get()) }
}
