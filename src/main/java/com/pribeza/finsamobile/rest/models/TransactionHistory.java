/*
 * One row of transaction history that Simple XML fills from a reply and Realm can store, since the
 * class extends RealmObject. All fields are optional text elements, so amounts, prices and profit
 * or loss reach callers as strings and must be parsed there. getDepWithStatus alone changes what
 * it returns, giving a default when its field is null; every other accessor passes its field
 * through.
 */
package com.pribeza.finsamobile.rest.models;

import io.realm.RealmObject;

import org.simpleframework.xml.Element;

/**
 * Realm persists each private field, so changing a field's name or type changes the stored schema
 * as well as the XML element the field reads.
 */
public class TransactionHistory extends RealmObject {
    @Element(required = false)
    private String Action;
    @Element(required = false)
    private String Amount;
    @Element(required = false)
    private String Balance;
    @Element(required = false)
    private String ClosePrice;
    @Element(required = false)
    private String DepWithStatus;
    @Element(required = false)
    private String Description;
    @Element(required = false)
    private String OpenPeriod;
    @Element(required = false)
    private String OpenPrice;
    @Element(required = false)
    private String ProfitLoss;
    @Element(required = false)
    private String RefID;
    @Element(required = false)
    private String Status;
    /**
     * TotalPages is carried on each row rather than on a wrapper, so every row of one reply can
     * hold the same page count.
     */
    @Element(required = false)
    private String TotalPages;
    @Element(required = false)
    private String TransactionDate;
    @Element(required = false)
    private String TransactionType;

    /**
     * Realm needs a public no-argument constructor to create instances, and Simple XML uses one
     * when reading.
     */
    public TransactionHistory() {
    }

    public String getAction() {
        return Action;
    }

    public String getAmount() {
        return Amount;
    }

    public String getBalance() {
        return Balance;
    }

    public String getClosePrice() {
        return ClosePrice;
    }

    public String getDepWithStatus() {
        // A missing status reads as "0"; the object is not changed, as a stored one may be read
        // outside a write transaction.
        if (DepWithStatus == null) {
            // The default is the text "0", so a caller comparing against "0" treats a missing
            // status the same as a status sent as "0".
            return "0";
        }
        return DepWithStatus;
    }

    public String getDescription() {
        return Description;
    }

    public String getOpenPeriod() {
        return OpenPeriod;
    }

    public String getOpenPrice() {
        return OpenPrice;
    }

    public String getProfitLoss() {
        return ProfitLoss;
    }

    public String getRefID() {
        return RefID;
    }

    public String getStatus() {
        return Status;
    }

    public String getTotalPages() {
        return TotalPages;
    }

    public String getTransactionDate() {
        return TransactionDate;
    }

    public String getTransactionType() {
        return TransactionType;
    }

    public void setAction(String action) {
        Action = action;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public void setBalance(String balance) {
        Balance = balance;
    }

    public void setClosePrice(String closePrice) {
        ClosePrice = closePrice;
    }

    /**
     * Storing null is allowed; the getter then reports "0", so a null set here is never seen when
     * reading.
     */
    public void setDepWithStatus(String depWithStatus) {
        DepWithStatus = depWithStatus;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void setOpenPeriod(String openPeriod) {
        OpenPeriod = openPeriod;
    }

    public void setOpenPrice(String openPrice) {
        OpenPrice = openPrice;
    }

    public void setProfitLoss(String profitLoss) {
        ProfitLoss = profitLoss;
    }

    public void setRefID(String refID) {
        RefID = refID;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public void setTotalPages(String totalPages) {
        TotalPages = totalPages;
    }

    public void setTransactionDate(String transactionDate) {
        TransactionDate = transactionDate;
    }

    public void setTransactionType(String transactionType) {
        TransactionType = transactionType;
    }
}
