/*
 * A WebView whose scrolling can be switched off: while disabled, it ignores scrollTo, skips
 * computeScroll and reports no overscroll, so it keeps its position.
 */
package com.pribeza.finsamobile.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ToggleableScrollWebView extends WebView {
    /**
     * True from the constructor, so scrolling works until setScrollEnabled(false) is called.
     */
    private boolean scrollEnabled;

    public ToggleableScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrollEnabled = true;
    }

    @Override
    public void computeScroll() {
        // Skipping super keeps a fling or animated scroll from advancing while scrolling is
        // disabled.
        if(this.scrollEnabled) {
            super.computeScroll();
        }

    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // When disabled, super is skipped, so no scroll or overscroll is applied, and false tells
        // the caller nothing was clamped.
        return this.scrollEnabled?super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent):false;
    }

    @Override
    public void scrollTo(int scrollX, int scrollY) {
        if(this.scrollEnabled) {
            super.scrollTo(scrollX, scrollY);
        }

    }

    public void setScrollEnabled(boolean enabled) {
        this.scrollEnabled = enabled;
    }

}
