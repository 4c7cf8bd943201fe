package com.pribeza.finsamobile.events;

import java.util.ArrayList;

/**
 * Posted on the EventBus with the account's currency records from the price stream.
 */
public class CurrenciesEvent {

    private final ArrayList<Object> currencies;

    public CurrenciesEvent(ArrayList<Object> currencies) {
        this.currencies = currencies;
    }

    public ArrayList<Object> getCurrencies() {
        return currencies;
    }
}
