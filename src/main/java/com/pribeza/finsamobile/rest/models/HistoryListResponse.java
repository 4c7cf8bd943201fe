/*
 * Reads TransactionHistory elements placed directly under the root into a list. The list is
 * optional, so GetHistoryList may return null.
 */
package com.pribeza.finsamobile.rest.models;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class HistoryListResponse {

    @ElementList(inline = true, entry = "TransactionHistory", required = false)
    ArrayList<TransactionHistory> TransactionHistoryList;

    public ArrayList<TransactionHistory> GetHistoryList()
    {
        return  TransactionHistoryList;
    }
}
