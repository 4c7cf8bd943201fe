package com.pribeza.finsamobile.events;

/**
 * Posted on the EventBus with the latest account or market update; the trade ticket keeps it and
 * refreshes itself.
 */
public class UpdateEvent {

    private final Object data;

    public UpdateEvent(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
