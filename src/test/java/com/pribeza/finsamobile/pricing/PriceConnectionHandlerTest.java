/*
 * Checks that the price handler falls back to polling when its live stream cannot connect, and
 * that polling starts again after a reconnect. A real login against the stub servers supplies the
 * login ID and token. The handler gets a context whose resources point the live stream URL at a
 * closed local port, so the stream connect fails. Feeds is registered on the default EventBus and
 * collects the feeds of every MarketFeedEvent into a list, which the test polls through Wait.until
 * while the main looper runs.
 */
package com.pribeza.finsamobile.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.pribeza.finsamobile.App;
import com.pribeza.finsamobile.R;
import com.pribeza.finsamobile.events.MarketFeedEvent;
import com.pribeza.finsamobile.rest.models.LoginResponse;
import com.pribeza.finsamobile.rest.models.MarketFeed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testsupport.Wait;

@RunWith(RobolectricTestRunner.class)
public class PriceConnectionHandlerTest {

    public static class Feeds {
        /**
         * A copy-on-write list lets the test read and clear it while events are still being added,
         * whatever thread posts them.
         */
        final List<MarketFeed> received = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(MarketFeedEvent event) {
            received.addAll(event.getFeeds());
        }
    }

    /** The app's context, with the live price stream pointed at a port where nothing listens. */
    private static Context withUnreachableStream(Context app) {
        Resources base = app.getResources();
        // Only the live price stream URL is replaced; every other string id is passed to the app's
        // own resources.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.price_stream_url_live ? "ws://127.0.0.1:1" : base.getString(id);
            }
        };
        // Everything but getResources goes to the wrapped app context, so the handler sees the app
        // with the replaced URL.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void fallsBackToPollingWhenTheStreamDoesNotConnectAndReconnects() throws Exception {
        // The stub servers must be up before the login request below is sent.
        Wait.servers();
        LoginResponse login = App.getApiClient().getJsonService()
                .login2("live", "live123", "127.0.0.1", "WSM305", "1").execute().body();
        Feeds feeds = new Feeds();
        EventBus.getDefault().register(feeds);
        try {
            PriceConnectionHandler handler = new PriceConnectionHandler(false, login.getClientLoginInfo().getLoginID(), "SPREAD",
                    login.getToken(), withUnreachableStream(RuntimeEnvironment.getApplication()));
            // The quote is subscribed before connecting, and the first feed received must carry
            // its ID, 5001.
            handler.subscribeQuote(5001);
            handler.connectNext();

            // The handler counts as connected while it polls, even though the stream itself never
            // connected.
            assertTrue("prices arrive by polling", Wait.until(() -> !feeds.received.isEmpty() && handler.isConnected()));
            assertEquals(5001, feeds.received.get(0).getQuoteID());

            handler.reconnect();
            // Clearing after the reconnect means the feeds counted next mostly come from the
            // resumed polling.
            feeds.received.clear();
            assertTrue("polling resumes after a reconnect", Wait.until(() -> feeds.received.size() >= 3 && handler.isConnected()));
            handler.disconnect();
        } finally {
            // Unregistering in finally keeps a failed assertion from leaving Feeds subscribed on
            // the shared default bus for later tests.
            EventBus.getDefault().unregister(feeds);
        }
    }
}
