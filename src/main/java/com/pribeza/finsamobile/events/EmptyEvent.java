package com.pribeza.finsamobile.events;

/**
 * An event with no content.
 */
public class EmptyEvent {
}
