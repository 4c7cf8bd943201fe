package com.pribeza.finsamobile.rest.models;

/**
 * Holds one nested OpenBetsOrder, null until set.
 */
public class OpenBetsOrderOuter {
    
    private OpenBetsOrder OpenBetsOrder;

    public OpenBetsOrder getOpenBetsOrder() {
        return OpenBetsOrder;
    }

    public void setOpenBetsOrder(OpenBetsOrder OpenBetsOrder) {
        this.OpenBetsOrder = OpenBetsOrder;
    }
}
