package com.pribeza.finsamobile.signals.models;

/**
 * The signal's time frame; the app reads none of its fields.
 */
public class Period {
}
