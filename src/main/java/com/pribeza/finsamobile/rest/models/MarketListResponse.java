/*
 * Collects the Market elements of a non-strict XML reply into one list.
 */
package com.pribeza.finsamobile.rest.models;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class MarketListResponse
{
    /**
     * With inline = true, Market entries sit directly under the root with no wrapper. When none
     * appear, MarketList stays null, not empty.
     */
    @ElementList(entry = "Market", inline = true, required = false)
    ArrayList<Market> MarketList;

    public ArrayList<Market>  GetMarketList()
    {
        return MarketList;
    }

}
