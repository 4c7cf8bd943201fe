package com.pribeza.finsamobile.events;

import com.pribeza.finsamobile.rest.models.AccountSummaryResponse;

/**
 * Posted on the EventBus when the price stream sends the account summary.
 */
public class AccountSummaryEvent {

    private final AccountSummaryResponse summary;

    public AccountSummaryEvent(AccountSummaryResponse summary) {
        this.summary = summary;
    }

    public AccountSummaryResponse getSummary() {
        return summary;
    }
}
