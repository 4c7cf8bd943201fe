/*
 * Checks how the price handler turns one comma-separated price line into a MarketFeed. The full
 * line has eleven fields in order: quote ID, bid, ask, daily change, arrow, tradable flag, high,
 * low, encrypted message, call-only flag and last price. A star in a price field reads as NaN. The
 * last two fields may be left out, giving call-only 0 and last NaN, and a non-number in a required
 * field throws.
 */
package com.pribeza.finsamobile.pricing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pribeza.finsamobile.rest.models.MarketFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PriceLineParsingTest {

    /**
     * One handler serves every test, and only parseMarketFeeds is called on it.
     */
    private final PriceConnectionHandler handler =
            new PriceConnectionHandler(false, "live", "SPREAD", "token", RuntimeEnvironment.getApplication());

    @Test
    public void readsEveryFieldOfAPriceLine() throws Exception {
        List<MarketFeed> feeds = handler.parseMarketFeeds("5001,7649.5,7650.5,12.5,u,1,7700.0,7600.0,K1,1,7650.1");
        assertEquals(1, feeds.size());
        MarketFeed feed = feeds.get(0);
        assertEquals(5001, feed.getQuoteID());
        assertEquals(7649.5, feed.getBid(), 0);
        assertEquals(7650.5, feed.getAsk(), 0);
        assertEquals(12.5, feed.getDaily(), 0);
        assertEquals("u", feed.getArrow());
        assertTrue(feed.isTradable());
        assertEquals(7700.0, feed.getHigh(), 0);
        assertEquals(7600.0, feed.getLow(), 0);
        assertEquals("K1", feed.getEncryptedMessage());
        assertEquals(1, feed.getCallOnly());
        assertEquals(7650.1, feed.getRawLast(), 0);
    }

    @Test
    public void starMeansNoValueAndTheTailIsOptional() throws Exception {
        // Nine fields only: a tradable flag of 0 reads as false, and the two stars give NaN for
        // high and low.
        MarketFeed feed = handler.parseMarketFeeds("6001,1.08497,1.08503,-0.001,d,0,*,*,K2").get(0);
        assertFalse(feed.isTradable());
        assertTrue(Double.isNaN(feed.getHigh()));
        assertTrue(Double.isNaN(feed.getLow()));
        assertEquals(0, feed.getCallOnly());
        assertTrue(Double.isNaN(feed.getRawLast()));
    }

    @Test(expected = NumberFormatException.class)
    public void aBadRequiredFieldGivesNoFeed() throws Exception {
        // The ask is "oops", so number parsing fails and the exception leaves the parser instead
        // of the line being skipped.
        handler.parseMarketFeeds("7001,2030.1,oops,1,u,1,*,*,K3");
    }
}
