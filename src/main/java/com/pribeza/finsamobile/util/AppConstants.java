/*
 * Declares an empty class that cannot be extended and has no members.
 */
package com.pribeza.finsamobile.util;

public final class AppConstants {
}
