package com.pribeza.finsamobile.util;

/**
 * Reads the numbers that prices, stakes and levels carry as text.
 */
public class NumberParser {

    /**
     * Grouping commas are dropped, so "1,234.5" gives 1234.5. Empty or non-numeric text throws
     * NumberFormatException.
     */
    public static double parseDouble(String text) {
        return Double.parseDouble(text.trim().replace(",", ""));
    }

    /**
     * Like parseDouble, but an empty field (nothing typed or received yet) reads as 0.
     */
    public static double parseNumber(String text) {
        return text == null || text.trim().isEmpty() ? 0 : parseDouble(text);
    }
}
