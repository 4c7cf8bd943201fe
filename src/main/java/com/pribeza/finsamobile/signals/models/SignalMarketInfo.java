/*
 * Plain holder of three public string fields, set and read directly.
 */
package com.pribeza.finsamobile.signals.models;

public class SignalMarketInfo {

    public String marketId;
    public String marketName;
    public String key;

}
