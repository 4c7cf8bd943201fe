/*
 * Plain holder for one subscription plan's values, with one getter and one setter per field and no
 * logic between them. It carries no XML or Realm annotations, so it is filled by whatever code
 * constructs it or maps it by these field names.
 */
package com.pribeza.finsamobile.rest.models;

public class SubscriptionPlan {
    /**
     * Amount is text, while ChangePeriod, StatusID and SubscriptionID are ints that read 0 until
     * set, so an unset plan reports ID 0.
     */
    private String Amount;
    private int ChangePeriod;
    private String CurrencyCode;
    private String Name;
    private String Status;
    private int StatusID;
    private int SubscriptionID;
    private String TnC;

    public String getAmount() {
        return Amount;
    }

    public int getChangePeriod() {
        return ChangePeriod;
    }

    public String getCurrencyCode() {
        return CurrencyCode;
    }

    public String getName() {
        return Name;
    }

    public String getStatus() {
        return Status;
    }

    public int getStatusID() {
        return StatusID;
    }

    public int getSubscriptionID() {
        return SubscriptionID;
    }

    public String getTnC() {
        return TnC;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public void setChangePeriod(int changePeriod) {
        ChangePeriod = changePeriod;
    }

    public void setCurrencyCode(String currencyCode) {
        CurrencyCode = currencyCode;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setStatusID(int statusID) {
        StatusID = statusID;
    }

    public void setSubscriptionID(int subscriptionID) {
        SubscriptionID = subscriptionID;
    }

    public void setTnC(String tnC) {
        TnC = tnC;
    }
}
