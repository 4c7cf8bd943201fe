/*
 * Applies the two colors from a ColorResolver, background and text, to common views. Buttons get
 * state lists that switch to fixed disabled colors from resources, image tints pick text or
 * background color depending on a contrast flag and the background's darkness, tabs and dimmed
 * text use the text color at reduced alpha, and RecyclerView overscroll glows take the background
 * color. Each method reads the resolver once when called, except bindEdgeColor, whose factory
 * reads it again for every edge effect it creates.
 */
package beacon.ui.helpers;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.melvinia.beacon.ui.R;

import app.beacon.ui.ColorResolver;

public abstract class BeaconColorBinding {
    public static final void bindBackground(View view, final ColorResolver colorResolver) {
        view.setBackgroundColor(colorResolver.backgroundColor());
    }

    public static final void bindGroupBackground(ViewGroup vg, final ColorResolver colorResolver) {
        vg.setBackgroundColor(colorResolver.backgroundColor());
    }

    public static final void bindButton(Button button, final ColorResolver colorResolver) {

        // ColorStateList picks the first state set that matches, so enabled is tested first and
        // the negated entry catches every disabled button.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
        };

        // Entries line up with states by index: index 0 is enabled, index 1 disabled.
        int[] colors = new int[] {
                colorResolver.textColor(),
                ContextCompat.getColor(
                        button.getContext(),
                        R.color.hs_beacon_button_disabled_text
                )
        };

        int[] bgcolors = new int[] {
                colorResolver.backgroundColor(),
                ContextCompat.getColor(
                        button.getContext(),
                        R.color.hs_beacon_button_disabled_bg
                )
        };

        ColorStateList textColor = new ColorStateList(states, colors);
        ColorStateList bgColor = new ColorStateList(states, bgcolors);

        button.setTextColor(textColor);
        // A background tint recolors the existing background drawable instead of replacing it, as
        // setBackgroundColor would.
        button.setBackgroundTintList(bgColor);

        // The icon gets a single text color tint, so unlike the label it does not change when the
        // button is disabled.
        if (button instanceof MaterialButton) {
            ((MaterialButton) button).setIconTint(ColorStateList.valueOf(colorResolver.textColor()));
        }
    }

    public static final void bindImageTint(
            ImageView imageView,
            final ColorResolver colorResolver,
            boolean contrast
    ) {
        // Only the combination of no contrast and a background that isDarkColor rejects tints the
        // icon with the background color; every other case uses the text color and also tints the
        // view's background drawable with the background color.
        if (!contrast && !ViewExtensionsKt.isDarkColor(colorResolver.backgroundColor())) {
            //without contrast on a light background the icon takes
            //the tone of the header background (backgroundColor)
            ImageViewCompat.setImageTintList(
                    imageView,
                    ColorStateList.valueOf(colorResolver.backgroundColor())
            );
        } else {
            ColorStateList textColorList = ColorStateList.valueOf(colorResolver.textColor());
            ImageViewCompat.setImageTintList(imageView, textColorList);
            DrawableTinter.tint(
                    imageView.getBackground(),
                    colorResolver.backgroundColor()
            );
        }
    }

    public static void bindImageTint$default(ImageView imageView, ColorResolver colorResolver, boolean contrast, int mask, Object marker) {
        // Bit 2 of mask selects the default contrast of false; for example mask 2 with contrast
        // true still binds with false, while mask 0 passes contrast through.
        bindImageTint(imageView, colorResolver, (mask & 2) != 0 ? false : contrast);
    }

    public static final void bindProgressTint(ProgressBar progressBar, final ColorResolver colorResolver) {
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(colorResolver.backgroundColor()));
    }

    public static final void bindTextColor(TextView textView, final ColorResolver colorResolver) {
        textView.setTextColor(colorResolver.textColor());
    }

    public static final void bindEdgeColor(RecyclerView recyclerView, final ColorResolver colorResolver) {
        recyclerView.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                // Each edge effect the RecyclerView asks for is created here and colored from the
                // resolver at that moment.
                EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
                edgeEffect.setColor(colorResolver.backgroundColor());
                return edgeEffect;
            }
        });
    }

    public static final void bindTabColors(TabLayout tabLayout, final ColorResolver colorResolver) {
        tabLayout.setSelectedTabIndicatorColor(colorResolver.textColor());
        tabLayout.setBackgroundColor(colorResolver.backgroundColor());
        // Unselected tabs use the text color with alpha 180 of 255, about 70 percent opacity,
        // while the selected tab uses it at full strength.
        tabLayout.setTabTextColors(
                ColorUtils.setAlphaComponent(colorResolver.textColor(), 180),
                colorResolver.textColor()
        );
    }

    public static final void bindDimmedTextColor(TextView textView, final ColorResolver colorResolver) {
        // Same 180 of 255 alpha as unselected tab text.
        textView.setTextColor(ColorUtils.setAlphaComponent(colorResolver.textColor(), 180));
    }
}
