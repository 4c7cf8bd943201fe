/*
 * Wraps one optional OpenBetsOrder so the nested element of the same name inside OpenBet's
 * OpenBetsOrder element can be bound; the inner value may be null.
 */
package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

@Default(value = DefaultType.FIELD, required = false)
public class OpenBetsOrderOuter {
    
    private OpenBetsOrder OpenBetsOrder;

    public OpenBetsOrder getOpenBetsOrder() {
        return OpenBetsOrder;
    }

    public void setOpenBetsOrder(OpenBetsOrder OpenBetsOrder) {
        this.OpenBetsOrder = OpenBetsOrder;
    }
}
