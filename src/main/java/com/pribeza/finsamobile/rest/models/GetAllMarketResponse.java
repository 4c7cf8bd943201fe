/*
 * Holds two lists, market groups and markets. With no annotations, constructor or setters, both
 * fields stay null unless something fills them reflectively.
 */
package com.pribeza.finsamobile.rest.models;

import java.util.ArrayList;

public class GetAllMarketResponse {
    private ArrayList<MarketGroupInfo> AllMarketGroupInfos;
    private ArrayList<MarketBrief> AllMarketInfos;

    public ArrayList<MarketGroupInfo> GetAllMarketGroupInfos()
    {
        return AllMarketGroupInfos;
    }

    public ArrayList<MarketBrief> GetAllMarketInfos()
    {
        return AllMarketInfos;
    }
}
