/*
 * Checks that PreferencesManager stores the password under the key password in the default shared
 * preferences in a form other than plain text, and reads it back unchanged. It also checks that
 * clearSession drops the access token, and keeps the password only while the saved-login flag is
 * set.
 */
package com.pribeza.finsamobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesManagerTest {

    @Before
    public void setUp() {
        // Runs before every test, so the manager is bound to that test's application.
        PreferencesManager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void thePasswordIsStoredEncryptedAndReadBack() {
        PreferencesManager.setPassword("live123");
        // Reads storage directly, without the manager, to see the raw stored value.
        String stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("password", "");
        assertNotEquals("live123", stored);
        assertEquals("live123", PreferencesManager.getPassword());
    }

    @Test
    public void clearingTheSessionKeepsThePasswordOnlyWhenLoginIsSaved() {
        PreferencesManager.setAccessToken("sid");
        PreferencesManager.setPassword("live123");
        PreferencesManager.setSaveLogin(true);
        // With saved login on, clearing drops the token but leaves the password readable.
        PreferencesManager.clearSession();
        assertNull(PreferencesManager.getAccessToken());
        assertEquals("live123", PreferencesManager.getPassword());

        PreferencesManager.setSaveLogin(false);
        PreferencesManager.clearSession();
        // With saved login off, the password no longer reads back; the test checks only that it
        // differs.
        assertNotEquals("live123", PreferencesManager.getPassword());
    }
}
