// Stand-in for TSnackbar (com.androidadvance:topsnackbar, not served here): a snackbar shown at the top of the screen.
// It lays a bar with one text view (id snackbar_text) over the top of the activity's content.
package com.androidadvance.topsnackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TSnackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;
    public static final int LENGTH_LONG = 0;

    private final ViewGroup parent;
    private final FrameLayout view;

    private TSnackbar(ViewGroup parent, CharSequence text) {
        this.parent = parent;
        view = new FrameLayout(parent.getContext());
        view.setBackgroundColor(Color.DKGRAY);
        TextView textView = new TextView(parent.getContext());
        textView.setId(parent.getResources().getIdentifier("snackbar_text", "id", parent.getContext().getPackageName()));
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        view.addView(textView);
    }

    /**
     * The duration is ignored: a shown bar stays until dismiss(), whereas the library hides short
     * and long bars by itself.
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        View content = view.getRootView().findViewById(android.R.id.content);
        return new TSnackbar((ViewGroup) (content != null ? content : view.getRootView()), text);
    }

    /**
     * Does nothing here; the library sets the action button's text colour.
     */
    public TSnackbar setActionTextColor(int color) {
        return this;
    }

    public View getView() {
        return view;
    }

    public void show() {
        if (view.getParent() == null) {
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    public void dismiss() {
        parent.removeView(view);
    }

    public boolean isShown() {
        return view.getParent() != null;
    }
}
