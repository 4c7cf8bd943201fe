package com.pribeza.finsamobile.signals.models;

/**
 * The group of a signal. The screens read none of its keys.
 */
public class Group {
}
