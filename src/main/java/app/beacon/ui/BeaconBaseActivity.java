/*
 * Lays a subclass's content out edge to edge and tints the status bar from the subclass's theme
 * colors. Each setContentView override lets the framework install the layout first, then, on API
 * 29 and up, turns off decor fitting and attaches an insets listener to the content root. Every
 * insets pass sizes and shows the optional status bar background view, and pads the content at the
 * sides and bottom. applyThemeColors, which subclasses call themselves, uses the getThemeColors
 * status bar color for that view and the window, and to choose light bar styling.
 */
package app.beacon.ui;

import android.os.Build;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.melvinia.beacon.ui.R;

import beacon.ui.helpers.ViewExtensionsKt;

public abstract class BeaconBaseActivity extends AppCompatActivity {
    // Prefers the bottom inset of the second inset type when it is present.
    private final int bottomInset(WindowInsetsCompat insets) {
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // With the keyboard open, an ime bottom of 800 against a bar bottom of 48 gives 800; with
        // it hidden the ime bottom is 0, so 48 is used.
        int bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        return bottom > 0 ? bottom : barInsets.bottom;
    }

    private static final WindowInsetsCompat onApplyInsets(BeaconBaseActivity beaconBaseActivity, View view, WindowInsetsCompat windowInsets) {
        beaconBaseActivity.applyStatusBarHeight(windowInsets);
        beaconBaseActivity.applyPadding(view, windowInsets);
        return windowInsets;
    }

    private final void applyPadding(View view, WindowInsetsCompat insets) {
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Top padding stays 0 because the top inset is handled only by sizing the status bar
        // background view in applyStatusBarHeight.
        view.setPadding(barInsets.left, 0, barInsets.right, bottomInset(insets));
    }

    private final void setLightSystemBars(AppCompatActivity baseActivity, boolean light) {
        if (Build.VERSION.SDK_INT >= 30) {
            int appearance = light ? 8 : 0;
            WindowInsetsController insetsController = baseActivity.getWindow().getInsetsController();
            if (insetsController != null) {
                // The mask equals the value bit, so only that one appearance bit is set or cleared
                // and the other appearance bits are left alone.
                insetsController.setSystemBarsAppearance(appearance, 8);
            }
            return;
        }
        View decorView = baseActivity.getWindow().getDecorView();
        int iSystemUiVisibility = baseActivity.getWindow().getDecorView().getSystemUiVisibility();
        // -8193 is the complement of 8192, so the and clears exactly the bit that the or would
        // set.
        decorView.setSystemUiVisibility(light ? iSystemUiVisibility | 8192 : iSystemUiVisibility & (-8193));
    }

    @Override // android.app.Activity
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Setup runs after super, so each call, including a repeated one, attaches the listener
        // once the new layout is installed.
        setupEdgeToEdge();
    }

    @Override // android.app.Activity
    public void setContentView(View view) {
        super.setContentView(view);
        setupEdgeToEdge();
    }

    private final void applyStatusBarHeight(WindowInsetsCompat windowInsets) {
        View viewStatusBarBackground = statusBarBackground();
        if (viewStatusBarBackground != null) {
            Insets topInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            viewStatusBarBackground.getLayoutParams().height = topInsets.top;
            viewStatusBarBackground.setVisibility(0);
        }
    }

    private final View contentView() {
        return findViewById(android.R.id.content);
    }

    protected abstract ColorResolver getThemeColors();

    private final void setupEdgeToEdge() {
        // Below API 29 nothing is attached, so the background view is never resized or shown here
        // and no inset padding is applied.
        if (Build.VERSION.SDK_INT < 29) {
            return;
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View viewContentView = contentView();
        if (viewContentView != null) {
            final BeaconBaseActivity beaconBaseActivity = this;
            ViewCompat.setOnApplyWindowInsetsListener(viewContentView, (view, insets) -> onApplyInsets(beaconBaseActivity, view, insets));
        }
    }

    private final View statusBarBackground() {
        return findViewById(R.id.hs_beacon_status_bar_background);
    }

    protected final void applyThemeColors() {
        View viewStatusBarBackground = statusBarBackground();
        if (viewStatusBarBackground != null) {
            viewStatusBarBackground.setBackgroundColor(getThemeColors().getStatusBarColor());
        }
        getWindow().setStatusBarColor(getThemeColors().getStatusBarColor());
        setLightSystemBars(this, ViewExtensionsKt.isLightColor(getThemeColors().getStatusBarColor()));
    }
}
