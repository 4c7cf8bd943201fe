package com.pribeza.finsamobile.util;

/**
 * Markets and account currencies whose minimum stake is 0.1 instead of 0.5. A market is exempt
 * only when both its market id and its currency are listed. None are listed yet.
 */
public class MinStakeExemptions {
    public static final Integer[] marketIds = {};
    public static final String[] currencies = {};
}
