package com.pribeza.finsamobile.rest.models;

/**
 * No XML annotations. All three values are raw strings and stay null until their setters are
 * called.
 */
public class DeleteOrderResponse {

    private String Message;

    private String OrderID;

    private String Status;

    public String getMessage() {
        return Message;
    }

    public String getOrderID() {
        return OrderID;
    }

    public String getStatus() {
        return Status;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public void setStatus(String status) {
        Status = status;
    }
}
