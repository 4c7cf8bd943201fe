package v3

/** A country's display name and the key of the regulator (or "Banned") that its residents fall under. */
data class CountryInfo(val name: String, val regulatorName: String) {
    val jurisdiction: String get() = regulatorName
}
