/*
 * Holds a country name and code as read-only strings; instances compare by reference, not by field
 * values.
 */
package geo.iso

class Country(val name: String, val code: String)
