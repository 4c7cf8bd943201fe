package com.pribeza.finsamobile.signals.models;

/**
<<<<<<< HEAD
 * The signal's instrument group; the app reads none of its fields.
=======
 * The group of a signal. The screens read none of its keys.
>>>>>>> mainscreen
 */
public class Group {
}
