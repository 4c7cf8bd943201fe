package com.pribeza.finsamobile.errors;

/**
 * A problem worth a crash report that does not stop the screen.
 */
public class NonFatalException extends Exception {
    public NonFatalException(String message) {
        super(message);
    }
}
