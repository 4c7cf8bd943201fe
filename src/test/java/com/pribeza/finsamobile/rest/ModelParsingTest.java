/*
 * Reads sample replies through the same converters the app uses, to check the model mappings.
 * Simple XML's Persister reads the market lists and trade confirmations, and Gson reads positions
 * sent as JSON. The xml helper reads in non-strict mode, so elements that a model doesn't declare
 * are skipped instead of failing the whole read.
 */
package com.pribeza.finsamobile.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.pribeza.finsamobile.rest.models.MarketListResponse;
import com.pribeza.finsamobile.rest.models.OpenBet;
import com.pribeza.finsamobile.rest.models.TradeResponse;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/** The reply shapes as the app's converters read them: Simple XML (non-strict, as ApiClient sets it up) and Gson. */
public class ModelParsingTest {

    private static <T> T xml(Class<T> type, String body) throws Exception {
        // The third argument, false, turns strict mode off. With strict mode on, the Extra element
        // in the first test would make the read throw.
        return new Persister().read(type, body, false);
    }

    @Test
    public void popularMarketsReadEveryMarketElementAndSkipUnknownOnes() throws Exception {
        MarketListResponse list = xml(MarketListResponse.class, "<MarketListResponse>"
                + "<Market><MarketID>1001</MarketID><QuoteID>5001</QuoteID><MarketName>UK 100 - Rolling Daily</MarketName><Bid>7649.5</Bid><Extra>x</Extra></Market>"
                + "<Market><MarketID>2001</MarketID><QuoteID>6001</QuoteID></Market></MarketListResponse>");
        // Two Market elements give two entries; the first keeps its IDs as numbers and its Bid as
        // the string "7649.5".
        assertEquals(2, list.GetMarketList().size());
        assertEquals(1001, list.GetMarketList().get(0).getMarketID());
        assertEquals(5001, list.GetMarketList().get(0).getQuoteID());
        assertEquals("7649.5", list.GetMarketList().get(0).getBid());
        assertEquals("", list.GetMarketList().get(1).getMarketName());
    }

    @Test
    public void tradeConfirmationsReadTheirElementsAndNestedCloseBet() throws Exception {
        // CloseBets is read as a nested object, with its PL left as the string "12.50".
        TradeResponse trade = xml(TradeResponse.class, "<TradeResponse><Status>1</Status><Message>Trade Executed</Message>"
                + "<CloseBets><ClosedBet>P1</ClosedBet><PL>12.50</PL></CloseBets></TradeResponse>");
        assertEquals("1", trade.getStatus());
        assertEquals("Trade Executed", trade.getMessage());
        assertEquals("12.50", trade.getCloseBets().getPL());
        // This reply has no direction element, so the field stays null.
        assertNull(trade.getDirection());
    }

    @Test
    public void streamedPositionsAcceptTheAlternateKeys() {
        // The JSON keys PositionID, MarketName, CurrencyCode and OpenPL fill the fields that the
        // getters call positionID, market, currency and profit/loss.
        OpenBet bet = new Gson().fromJson("{\"PositionID\":\"P7\",\"MarketName\":\"Gold - Rolling Daily\",\"CurrencyCode\":\"USD\",\"OpenPL\":\"-3.20\"}", OpenBet.class);
        assertEquals("P7", bet.getPositionID());
        assertEquals("Gold - Rolling Daily", bet.getMarket());
        assertEquals("USD", bet.getCurrency());
        assertEquals("-3.20", bet.getProfitLoss());
    }
}
