/*
 * Identifies a price subscription by quote id and price grouping; equals and hashCode ignore
 * action, so subscribe and unsubscribe messages for one quote compare equal.
 */
package com.pribeza.finsamobile.pricing

class PriceMessage (var quoteId: Long, var priceGrouping: String, var action: String) {

    override fun equals(other: Any?): Boolean {
        return if (other != null && other.javaClass == PriceMessage::class.java) {
            val pm = other as PriceMessage
            pm.quoteId == this.quoteId && pm.priceGrouping == this.priceGrouping
        } else false
    }

    override fun hashCode(): Int {
        var result = quoteId.hashCode()
        result = 31 * result + priceGrouping.hashCode()
        return result
    }

}
