/*
 * These Robolectric tests cover starting the app and logging in against the stub trading server:
 * the splash screen's buttons, live and demo log-ins, refused log-ins, and a remembered session
 * that comes back behind the biometric prompt until it expires. Each test builds its activities
 * with Robolectric, works them by clicking their views, and reads where the app went from the
 * shadow's next started activity. The state the tests check is held in static fields of
 * TradingManager and PreferencesManager. Assertions on those fields therefore come after the click
 * that sets them, and after waiting for it.
 */
package com.pribeza.finsamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.pribeza.finsamobile.util.PreferencesManager;
import com.pribeza.finsamobile.util.TradingManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBiometricPrompt;
import testsupport.Wait;

/** Start and log in: the splash, log-in against the stub trading server, refused log-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @org.junit.Rule public final testsupport.PausesScreens screens = new testsupport.PausesScreens();

    @Before
    public void servers() {
        Wait.servers();
    }

    @Test
    public void splashOffersLogInAndSignUp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The alpha checks below allow zero tolerance, so both buttons must be fully opaque by the
        // time this settle ends.
        Wait.settle(2500);
        View login = splash.findViewById(R.id.btn_login);
        View signUp = splash.findViewById(R.id.btn_signUp);
        assertEquals(1f, login.getAlpha(), 0f);
        assertEquals(1f, signUp.getAlpha(), 0f);
        login.performClick();
        // The shadow hands back the intent that the click started, or null if none was started.
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The extra defaults to false when it is read, so the assertion fails both when the extra
        // is absent and when it is false.
        assertTrue(next.getBooleanExtra("FROM_SPLASH_SCREEN", false));
    }

    /** A remembered log-in is restored at the next start behind the biometric check, until its 30 days run out. */
    @Test
    public void rememberedSessionIsRestoredAtTheNextStartUntilItExpires() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.et_username)).setText("live");
        ((EditText) first.findViewById(R.id.et_password)).setText("live123");
        ((android.widget.CompoundButton) first.findViewById(R.id.switch_websocket)).setChecked(true);
        // The tap submits the form with the websocket switch on. Waiting until the screen finishes
        // is the sign that the server accepted the log-in.
        first.findViewById(R.id.trade_row_content).performClick();
        assertTrue(Wait.until(first::isFinishing));
        // Biometrics are turned on only after the log-in, so the next splash finds a remembered
        // log-in that it has to put behind the prompt.
        PreferencesManager.setUseBiometric(true);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Wait.settle(200);
        // A BiometricFragment under its androidx tag shows that the splash stopped at the prompt
        // instead of moving on to the main screen.
        assertTrue(splash.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        // Clearing the field here proves that the values asserted below come from the restored
        // session, not from the earlier log-in.
        TradingManager.tokenSuffix = null;
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        Wait.settle(200);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals("live", TradingManager.tokenSuffix);
        assertEquals("live123", TradingManager.sessionTag);
        // A fresh log-in screen shows the remembered password, so the credentials were stored as
        // well as restored.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("live123", ((EditText) again.findViewById(R.id.et_password)).getText().toString());

        // A date 31 days back is one day past the 30-day limit. It is written with commit so the
        // next splash reads it, and that splash then shows no prompt.
        long expired = System.currentTimeMillis() - java.util.concurrent.TimeUnit.DAYS.toMillis(31);
        splash.getSharedPreferences("accounts", android.content.Context.MODE_PRIVATE).edit().putLong("auth0_login_date", expired).commit();
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Wait.settle(200);
        assertEquals(null, later.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
    }

    /**
     * The helper fills the form, sets the demo box and submits, but does not wait. Each caller
     * waits for either the screen to finish or the error to appear.
     */
    private LoginActivity logIn(String user, String password, boolean demo) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((android.widget.CompoundButton) activity.findViewById(R.id.cb_demo)).setChecked(demo);
        activity.findViewById(R.id.trade_row_content).performClick();
        return activity;
    }

    @Test
    public void liveAndDemoAccountsReachTheMainScreen() {
        // Each row holds a user, a password and the demo flag as text. For example {"demo",
        // "demo123", "true"} ticks cb_demo, and the test expects isDemoAccount to be true and
        // tokenSuffix to be "demo".
        for (String[] account : new String[][] {{"live", "live123", "false"}, {"demo", "demo123", "true"}}) {
            LoginActivity activity = logIn(account[0], account[1], Boolean.parseBoolean(account[2]));
            assertTrue(Wait.until(activity::isFinishing));
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(Boolean.parseBoolean(account[2]), PreferencesManager.isDemoAccount());
            assertEquals(account[0], TradingManager.tokenSuffix);
        }
    }

    /** A log-in starts a new session: the time the main screen was last left, long ago, does not expire it. */
    @Test
    public void aFreshLogInIsNotTakenForAnExpiredSession() {
        PreferencesManager.init(org.robolectric.RuntimeEnvironment.getApplication());
        // A timeout start of 1 ms after the epoch is as old as a value can be. If the log-in did
        // not start a new session, MainActivity would treat it as expired.
        PreferencesManager.setTimeoutStart(1L);
        LoginActivity activity = logIn("live", "live123", false);
        assertTrue(Wait.until(activity::isFinishing));
        Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup();
        // Every dialog that was shown is checked. A dialog without the AppCompat title view
        // passes.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            assertTrue(title == null || !title.getText().toString().equals("Session Expired"));
        }
    }

    @Test
    public void refusedLogInShowsTheServersMessage() {
        // A wrong password and an empty form both get the same server message, and the log-in
        // screen stays open.
        for (String[] attempt : new String[][] {{"live", "wrong"}, {"", ""}}) {
            LoginActivity activity = logIn(attempt[0], attempt[1], false);
            TextView error = activity.findViewById(R.id.tv_login_error);
            assertTrue(Wait.until(() -> error.getVisibility() == View.VISIBLE));
            assertEquals("Invalid login ID or password.", error.getText().toString());
            assertTrue(!activity.isFinishing());
        }
        // A social provider's button goes to its hosted sign-in (a stand-in here, which reports cancelled).
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The provider's button ends in a reported cancellation, and the error line names the
        // provider's connection.
        activity.findViewById(R.id.header_primary).performClick();
        assertTrue(((TextView) activity.findViewById(R.id.tv_login_error)).getText().toString().contains("google-oauth2"));
    }
}
