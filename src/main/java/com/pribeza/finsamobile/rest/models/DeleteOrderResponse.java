package com.pribeza.finsamobile.rest.models;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;

/**
 * Each field is read as an optional XML element of the same name. All three values are raw
 * strings, null when the element is missing.
 */
@Default(value = DefaultType.FIELD, required = false)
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
