/*
 * A string map prefilled with an opening order's market under "Market" and its stake under
 * "Stake". It also keeps the activity and the order it was built from.
 */
package com.pribeza.finsamobile;

import com.pribeza.finsamobile.rest.models.OpeningOrder;

import java.util.HashMap;

class OpeningOrderParams extends HashMap<String, String> {
    final MainActivity mainActivity;
    final OpeningOrder openOrder;

    OpeningOrderParams(MainActivity mainActivity, OpeningOrder openOrder) {
        super();
        this.mainActivity = mainActivity;
        this.openOrder = openOrder;
        put("Market", openOrder.getMarket());
        put("Stake", openOrder.getStake());
    }
}
