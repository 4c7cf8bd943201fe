/*
 * Builds an immutable map with exactly one entry through Map.ofEntries, which rejects a null key
 * or a null value with NullPointerException.
 */
package com.pribeza.finsamobile;

import java.util.AbstractMap;
import java.util.Map;

public final class MapFactory {
    public static Map singletonMap(Object key, Object value) {
        return java.util.Map.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(key, value)});
    }
}
