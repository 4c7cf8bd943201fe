package com.pribeza.finsamobile.events;

import com.pribeza.finsamobile.rest.models.OpenBetsResponse;

/**
 * Posted on the EventBus when the open positions have been read again.
 */
public class OpenBetsEvent {

    private final OpenBetsResponse response;

    public OpenBetsEvent(OpenBetsResponse response) {
        this.response = response;
    }

    public OpenBetsResponse getResponse() {
        return response;
    }
}
