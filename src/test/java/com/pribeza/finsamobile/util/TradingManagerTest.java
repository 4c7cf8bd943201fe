/*
 * Checks TradingManager's currency handling and its profit and loss arithmetic. The stored
 * currency list holds code,symbol pairs separated by semicolons, with HTML entities for the
 * symbols. Reading the default currency code fills the static code and symbol lists, and tearDown
 * clears them because static lists outlive each test.
 */
package com.pribeza.finsamobile.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TradingManagerTest {

    @Before
    public void setUp() {
        PreferencesManager.init(RuntimeEnvironment.getApplication());
        PreferencesManager.setDefaultTrading(1);
        // Two pairs: GBP with &pound; and USD with &#36;, which come back as £ and $.
        PreferencesManager.setCurrencies("GBP,&pound;;USD,&#36;");
        // Index 1 selects USD, the second pair.
        PreferencesManager.setSelectedCurrency(1);
    }

    @After
    public void tearDown() {
        TradingManager.currencyCodes.clear();
        TradingManager.currencySymbols.clear();
    }

    @Test
    public void theSpreadCurrencyComesFromTheStoredListAndSelection() {
        assertEquals("USD", TradingManager.getDefaultCurrencyCode());
        assertEquals("$", TradingManager.currencySymbols.get(1));
    }

    @Test
    public void amountsAreFormattedWithTheCurrencySymbol() {
        // Called only so that the lists get filled; setting index 0 then makes formatting use £.
        TradingManager.getDefaultCurrencyCode();
        TradingManager.currencyIndex = 0;
        assertEquals("£1,234.50", TradingManager.formatCurrency("1234.5"));
        assertEquals("-£3.20", TradingManager.formatCurrency("-3.2"));
        assertEquals("$0.0", TradingManager.formatCurrency(null));
    }

    @Test
    public void profitAndLossIsThePriceMoveTimesTheStakeRounded() {
        // Both expected values fit (first − second) × fourth ÷ third, rounded to the last
        // argument's places: (1.25 − 1.24) × 10000 ÷ 1 = 100, and (100 − 110) × 10 ÷ 3 = −33.333…,
        // giving −33.33.
        assertEquals(100.0, TradingManager.calculateProfitLoss(1.2500, 1.2400, 1, 10000, 0, 2), 0);
        assertEquals(-33.33, TradingManager.calculateProfitLoss(100, 110, 3, 10, 0, 2), 0);
    }
}
