package com.pribeza.finsamobile.events;

/**
 * Posted on the EventBus when a screen has written market prices to the database.
 */
public class MarketsUpdatedEvent {
}
