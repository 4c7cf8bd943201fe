/*
 * Base pricing client that holds the listeners, pause flag, token, mode and connection id a
 * subclass reads when it sends requests and reports events. Its connection methods do nothing and
 * isConnected returns false, so a working client overrides them.
 */
package com.pribeza.finsamobile.pricing


open class PricingClient {

        companion object


        /**
         * Read by the polling client before each poll. While it is true, no request is sent, but
         * the loop keeps waiting.
         */
        var paused: Boolean = false
        /**
         * Listeners can be read by subclasses but only replaced through the setter methods below.
         * A null listener means the event is dropped.
         */
        var priceListener: MessageListener? = null
            private set
        var connectedListener: ConnectedListener? = null
            private set
        var disconnectedListener: DisconnectedListener? = null
            private set
        var accountSummaryListener: AccountSummaryListener? = null
            private set
        var accountDetailsListener: AccountDetailsListener? = null
            private set
        var authenticationFailListener: AuthenticationFailListener? = null
            private set
        var failedToConnectListener: ErrorListener? = null
            private set
        fun setPriceListener(listener: MessageListener) {
            priceListener = listener
        }

        fun setConnectedListener(listener: ConnectedListener) {
            connectedListener = listener
        }

        fun setDisconnectedListener(listener: DisconnectedListener) {
            disconnectedListener = listener
        }

        fun setAccountSummaryListener(listener: AccountSummaryListener) {
            accountSummaryListener = listener
        }

        fun setAccountDetailsListener(listener: AccountDetailsListener) {
            accountDetailsListener = listener
        }

        fun setAuthenticationFailListener(listener: AuthenticationFailListener) {
            authenticationFailListener = listener
        }

    fun setFailedToConnectListener(listener: ErrorListener) {
        failedToConnectListener = listener
    }

    /**
     * Passed as the first argument of every listener call, so receivers can tell which client
     * reported it; subclasses set their own value.
     */
    var mode: String = "base"
        set(value) {
            field = value
        }

        /**
         * Read each time a request is built, so a new value applies to the next request.
         */
        var token : String = "token"
        set(value) {
            field = value
        }

        open fun close() {
        }

        open fun isConnected() : Boolean {
            return false
        }

        open fun connect() {
        }

        open fun sendOptions(msg: HashMap<String, Any>?) {
            // No-op in base client
        }

        open fun sendSubscription(msg: PriceMessage?) {
            // No-op in base client
        }
        var connectionId: String = ""



}
