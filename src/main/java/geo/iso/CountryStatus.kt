/*
 * Pairs a name with a code as read-only, unvalidated strings; equal fields don't make two
 * instances equal.
 */
package geo.iso

class CountryStatus(val name: String, val code: String)
