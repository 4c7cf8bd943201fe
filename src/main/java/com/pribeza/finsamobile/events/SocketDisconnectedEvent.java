package com.pribeza.finsamobile.events;

/**
 * Tells the screens that the price socket has closed.
 */
public class SocketDisconnectedEvent {
}
