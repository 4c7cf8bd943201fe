package com.pribeza.finsamobile.rest;

/**
 * A message that the trading web service sends in place of data, recorded before the request is retried.
 */
public class ApiMessageException extends Exception {

    public ApiMessageException(String message) {
        super(message);
    }
}
