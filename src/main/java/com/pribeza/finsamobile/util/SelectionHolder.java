/*
 * Keeps one mutable static index, shared by all callers, starting at -1.
 */
package com.pribeza.finsamobile.util;

public class SelectionHolder {
    public static int selectedIndex = -1;
}
