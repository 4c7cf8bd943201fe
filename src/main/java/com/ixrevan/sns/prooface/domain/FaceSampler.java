/*
 * Scales a face bitmap to a single pixel without filtering, then returns that pixel's color
 * together with a weighted brightness value as a pair.
 */
package com.ixrevan.sns.prooface.domain;

import kotlin.Pair;

import android.graphics.Bitmap;
import android.graphics.Color;

public final class FaceSampler {
    public static final FaceSampler INSTANCE = new FaceSampler();

    public final Pair<Integer, Float> sampleAverageColor(Bitmap faceContent) {
        try {
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(faceContent, 1, 1, false);
            int pixel = scaledBitmap.getPixel(0, 0);
            double red = Color.red(pixel) / 255.0;
            double green = Color.green(pixel) / 255.0;
            double blue = Color.blue(pixel) / 255.0;
            // The weights sum to 1, so the result ranges from 0 to 200; pure white gives 200 and
            // pure green gives about 143.
            float luminance = (float) 200 * (float) (red * 0.2126 + green * 0.7152 + blue * 0.0722);
            return new Pair<>(Integer.valueOf(pixel), Float.valueOf(luminance));
        } catch (Exception unused) {
            // Any exception during scaling or reading gives color 0 and brightness 0.
            return new Pair<>(0, Float.valueOf(0.0f));
        }
    }
}
