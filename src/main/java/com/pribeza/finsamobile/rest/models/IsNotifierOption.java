/*
 * Holds one boolean setting, false until setNotifierOn writes it, and returns it from
 * isNotifierOn.
 */
package com.pribeza.finsamobile.rest.models;

public class IsNotifierOption {
    private boolean IsNotifierOn;

    public boolean isNotifierOn() {
        return IsNotifierOn;
    }

    public void setNotifierOn(boolean notifierOn) {
        IsNotifierOn = notifierOn;
    }
}
