/*
 * Maps an XML reply whose root holds repeated AccountSummary elements, with no wrapping element,
 * into a list of account summaries.
 */
package com.pribeza.finsamobile.rest.models;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict=false)
public class AccountSummaryCFDResponse {

    @ElementList(inline=true, entry="AccountSummary")
    ArrayList<AccountSummaryResponse> accountSummaries;

    public ArrayList<AccountSummaryResponse> getAccountSummary()
    {
        return accountSummaries;
    }
}
