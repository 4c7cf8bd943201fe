package com.pribeza.finsamobile.events;

import com.pribeza.finsamobile.rest.models.OpenOrderResponse;

/**
 * Posted on the EventBus when the pending orders have been read again.
 */
public class OpenOrdersEvent {

    private final OpenOrderResponse response;

    public OpenOrdersEvent(OpenOrderResponse response) {
        this.response = response;
    }

    public OpenOrderResponse getResponse() {
        return response;
    }
}
