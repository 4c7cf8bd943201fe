/*
 * Draws the string held in the view's tag as a fixed prefix before the edited text, widening the
 * left padding on first measure so the typed text starts after it.
 */
package com.pribeza.finsamobile.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class PrefixEditText extends AppCompatEditText {

    /**
     * -1 means the padding is not yet applied; afterwards it holds the original left compound
     * padding, where onDraw starts the prefix.
     */
    float prefixWidth = -1;

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Shifts the text start past the prefix taken from the view's tag
    private void applyPrefixPadding() {
        // Runs once only, because getCompoundPaddingLeft would otherwise include the padding
        // already added and grow on every measure.
        if (prefixWidth == -1) {
            // The tag must be a non-null String, or the cast or length call fails.
            String prefix = (String) getTag();
            float[] widths = new float[prefix.length()];
            getPaint().getTextWidths(prefix, widths);
            float textWidth = 0;
            for(float w: widths) {
                textWidth += w;
            }
            prefixWidth = getCompoundPaddingLeft();
            setPadding((int) (textWidth + prefixWidth), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getLineBounds returns the first line's baseline, so the prefix shares the text's
        // baseline.
        canvas.drawText((String)getTag(), prefixWidth, getLineBounds(0, null), getPaint());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        applyPrefixPadding();
    }
}
