package com.pribeza.finsamobile.signals.models;

/**
 * The period of a signal. The screens read none of its keys.
 */
public class Period {
}
