package com.pribeza.finsamobile.rest;

/**
 * A reply of the trading web service that reports a failure, recorded with its message.
 */
public class ApiErrorException extends Exception {

    public ApiErrorException(String message) {
        super(message);
    }
}
