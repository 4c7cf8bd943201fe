package com.pribeza.finsamobile.signals.models;

/**
 * The signal's instrument group; the app reads none of its fields.
 */
public class Group {
}
