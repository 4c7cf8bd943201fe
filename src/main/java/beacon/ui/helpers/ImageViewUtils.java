/*
 * Static helpers that load drawables into an ImageView: a tinted resource drawable, an animated
 * vector that can restart itself when it ends, and a Glide request delivered to a custom target.
 * stopAnimation stops an animated vector found in the view and can also reset the view through
 * ViewExtensionsKt.
 */
package beacon.ui.helpers;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.melvinia.beacon.ui.R;

import androidx.appcompat.content.res.AppCompatResources;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;

public abstract class ImageViewUtils {

    /**
     * A drawable resource that cannot be loaded leaves the view unchanged.
     */
    public static final void setTintedDrawable(ImageView imageView, int drawableResId, int tintColor) {
        Drawable drawable = AppCompatResources.getDrawable(imageView.getContext(), drawableResId);
        if (drawable != null) {
            DrawableTinter.tint(drawable, tintColor);
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * When the resource is not an animated vector, the view's drawable is cleared and nothing
     * starts.
     */
    public static final void setAnimatedVector(final ImageView imageView, int drawableResId, boolean autoLoop) {
        AnimatedVectorDrawableCompat vector = AnimatedVectorDrawableCompat.create(imageView.getContext(), drawableResId);
        if (vector != null) {
            final AnimatedVectorDrawableCompat animation = vector;
            if (autoLoop) {
                // The end callback posts a restart of the animation.
                vector.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                    @Override
                    public void onAnimationEnd(final Drawable drawable) {
                        // The restart is posted to the view's message queue, so it runs after the
                        // end callback has returned rather than inside it.
                        imageView.post(new Runnable() {

                            public final void run() {
                                animation.start();
                            }
                        });
                    }
                });
            }
        } else {
            vector = (AnimatedVectorDrawableCompat) null;
        }

        imageView.setImageDrawable((Drawable)vector);
        if (vector != null) {
            vector.start();
        }
    }

    public static final void loadImage(ImageView imageView, String url, CustomTarget<Drawable> target) {
        // The ImageView only supplies the Glide context; the loaded image goes to target, and a
        // white color resource is the placeholder until it arrives.
        Glide.with(imageView.getContext()).load(url).placeholder(R.color.hs_beacon_white).centerCrop().apply(new RequestOptions()).into(target);
    }

    public static final void stopAnimation(ImageView imageView, boolean resetHeaderView) {
        Drawable drawable = imageView.getDrawable();
        AnimatedVectorDrawableCompat vector;
        // Any other drawable type, or no drawable at all, skips the stop.
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            vector = (AnimatedVectorDrawableCompat) drawable;
        } else {
            vector = null;
        }

        if (vector != null) {
            // Detaching the drawable's callback stops it from invalidating the view before the
            // animation is stopped.
            vector.setCallback(null);
            vector.stop();
        }

        if (resetHeaderView) {
            ViewExtensionsKt.resetView(imageView);
        }

    }
}
