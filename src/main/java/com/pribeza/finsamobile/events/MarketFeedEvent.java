package com.pribeza.finsamobile.events;

import com.pribeza.finsamobile.rest.models.MarketFeed;

import java.util.ArrayList;

/**
 * Posted on the EventBus for each price line that the price stream delivers.
 */
public class MarketFeedEvent {

    private final ArrayList<MarketFeed> feeds;

    public MarketFeedEvent(ArrayList<MarketFeed> feeds) {
        this.feeds = feeds;
    }

    public ArrayList<MarketFeed> getFeeds() {
        return feeds;
    }
}
