package com.pribeza.finsamobile.exceptions;

/**
 * A trade that the server refused, recorded with its message for crash reports.
 */
public class TradeFailedException extends Exception {
    public TradeFailedException(String message) {
        super(message);
    }
}
