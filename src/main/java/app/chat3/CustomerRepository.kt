package app.chat3

/** The id the chat API gave the customer. */
internal class CustomerRepository {
    var customerId: Long? = null
        private set

    fun storeCustomerId(id: Long) {
        customerId = id
    }
}
