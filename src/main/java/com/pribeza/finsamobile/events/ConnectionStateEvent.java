package com.pribeza.finsamobile.events;

/**
 * Posted on the EventBus when the device's network comes or goes.
 */
public class ConnectionStateEvent {

    public final boolean connected;

    public ConnectionStateEvent(boolean connected) {
        this.connected = connected;
    }
}
