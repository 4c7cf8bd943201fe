/*
 * Groups a market's open bets under string keys, kept in insertion order, along with profit/loss
 * and stake figures.
 */
package com.pribeza.finsamobile.rest.models

data class MarketPositionGroup(
    var marketID: String = "",
    var quoteID: String = "",
    var marketName: String = "",
    var profitLoss: Double = 0.0,
    var stake: Double = 0.0,
    val marketPositions: LinkedHashMap<String, OpenBet> = LinkedHashMap()
) {
    /**
     * Counts distinct keys, because a repeated key replaces its entry.
     */
    fun getCount(): Int {
        return marketPositions.size
    }
}
