package model

/** What the customer wrote in the contact form, with the name to use when none is stored. */
data class BeaconContext(
    val name: String,
    val defaultName: String,
    val email: String,
    val subject: String,
    val message: String,
    val customFields: Map<String, String> = emptyMap(),
)
