/*
 * A vertical layout that inflates a grid and fills it with one inflated tab view per TabItem
 * passed to setTabs, tinted white or with the stored background color. Tabs are found by string
 * tag, compared ignoring case, and a tab without a tag takes its title text. Selecting by index,
 * tag, click or restored state dims the previous tab to 0.6 alpha and shows the new one at full
 * alpha with its circle selected. The selected tag lives in selectedTag and survives recreation
 * through TabSavedState.
 */
package com.pribeza.finsamobile.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.pribeza.finsamobile.R;
import com.pribeza.finsamobile.util.PreferencesManager;

import java.util.List;

public class TabMenuView extends LinearLayout {

    /**
     * Holds a tab's icon and title resources, tag and click listener; setTabs later stores its
     * inflated view here.
     */
    public static class TabItem {
        private View.OnClickListener clickListener;

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        private int iconResId;

        public int getIconResId() {
            return iconResId;
        }

        public int getTitleResId() {
            return titleResId;
        }

        private int titleResId;
        private View view;

        public View getView() {
            return view;
        }

        private String tag;
        public String getTag() {
            return tag;
        }

        public TabItem(int iconResId, int titleResId) {
            this.iconResId = iconResId;
            this.titleResId = titleResId;
        }
        /**
         * Needs setView first and a background that is a DrawableContainer whose first child is a
         * LayerDrawable holding a GradientDrawable with id circleReference; that drawable is
         * filled white or with the background color.
         */
        public void updateBackgroundTint(boolean isWhite) {
            LayerDrawable finalItem = (LayerDrawable)((DrawableContainer.DrawableContainerState) view.getBackground().getConstantState()).getChildren()[0];
            GradientDrawable drawable = (GradientDrawable)finalItem.findDrawableByLayerId(R.id.circleReference);
            drawable.setColor(Color.parseColor(isWhite ? "#ffffff" : PreferencesManager.getBackgroundColor()));
        }

        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public void setView(View view) {
            this.view = view;
        }
    }



    /**
     * Taken from the first attribute of the TabMenuView styleable; stays -1 when none is given.
     */
    private int tabStyleResId = -1;

    private GridLayout tabGrid;
    private View selectedView;
    private List<TabItem> tabs;

    private boolean forceWhiteColor = false;
    /**
     * Ignored when no tabs are set or the index is past the end.
     */
    public void setSelectedTab(int i) {
        if(tabs != null && i < tabs.size()) {
            setSelectedTab(tabs.get(i).getTag());
        }
    }

    public void setSelectedTab(String tag) {
        View candidate = findTabView(tag);
        if(candidate == null) {
            return;
        }
        // Selecting the tag already selected, ignoring case, changes nothing.
        if(selectedTag == null || !selectedTag.equalsIgnoreCase(tag)) {
            selectedTag = tag;
            setNavBarItemSelectedState(candidate);
        }
    }

    /**
     * Only the alpha and the circle's selected state are undone; the colors set on selection stay.
     */
    private void resetTabAppearance(View v) {
        if (v != null) {
            ImageView iconView = v.findViewById(R.id.iconView);
            iconView.setAlpha(0.6f);
            v.findViewById(R.id.circle).setSelected(false);
            TextView textView = v.findViewById(R.id.titleView);
            textView.setAlpha(0.6f);
        }
    }

    private View getTabViewAt(int i) {
        return tabGrid.getChildAt(i);
    }

    /**
     * Stays null after setTabs even though the first tab is shown selected; set by setSelectedTab,
     * a click or restored state.
     */
    private String selectedTag;

    /**
     * Returns the first tab whose tag matches ignoring case, or null; setTabs gives every item a
     * tag, so the comparison never runs on a null tag.
     */
    private View findTabView(String tag) {
        if (tabs == null) {
            return null;
        }
        for(TabItem ti: tabs) {
            if(ti.getTag().equalsIgnoreCase(tag)) {
                return ti.getView();
            }
        }
        return null;
    }

    private int getLayoutId() {
        return R.layout.tabmenu_view;
    }

    /**
     * Reapplies the selected look even when v is already selected; the previous view is dimmed
     * only when it differs.
     */
    private void setNavBarItemSelectedState(View v) {
        if (selectedView != v) {
            resetTabAppearance(selectedView);
            selectedView = v;
        }
        ImageView iconView = v.findViewById(R.id.iconView);
        iconView.setAlpha(1f);
        v.findViewById(R.id.circle).setSelected(true);
        iconView.setColorFilter(Color.parseColor(forceWhiteColor ? "#ffffff" : PreferencesManager.getBackgroundColor()));
        TextView textView = v.findViewById(R.id.titleView);
        textView.setTextColor(Color.parseColor(forceWhiteColor ? "#ffffff" : PreferencesManager.getBackgroundColor()));
        textView.setAlpha(1f);
    }

    /**
     * The list must be non-empty, since the first tab view is selected at the end, and each item
     * needs a click listener, since a click calls it.
     */
    public void setTabs(List<TabItem> tabs) {
        this.tabs = tabs;
        tabGrid.removeAllViews();
        for (TabItem ti: this.tabs) {
            // setSelectedTab and findTabView look tabs up by tag; an item without one is tagged with its title.
            if (ti.getTag() == null) ti.setTag(getContext().getString(ti.getTitleResId()));
            View vi = LayoutInflater.from(getContext()).inflate(R.layout.tab_item, null);
            TextView tv = vi.findViewById(R.id.titleView);
            tv.setText(ti.getTitleResId());
            tv.setTextColor(Color.parseColor(forceWhiteColor ? "#ffffff" : PreferencesManager.getBackgroundColor()));
            ImageView imageView = vi.findViewById(R.id.iconView);
            imageView.setImageResource(ti.getIconResId());
            imageView.setColorFilter(Color.parseColor(forceWhiteColor ? "#ffffff" : PreferencesManager.getBackgroundColor()));
            GridLayout.LayoutParams letp = new GridLayout.LayoutParams();
            // Equal weight with no fixed column lets the grid give each tab the same share of the
            // row width.
            letp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            vi.setLayoutParams(letp);
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The highlight comes first and selectedTag is set last, so during the item's
                    // listener getSelectedTabTag still returns the previous tag.
                    setNavBarItemSelectedState(v);
                    ti.getClickListener().onClick(v);
                    selectedTag = ti.getTag();
                }
            });
            ti.setView(vi);
            // Must follow setView, because updateBackgroundTint reads the view's background.
            ti.updateBackgroundTint(forceWhiteColor);
            tabGrid.addView(vi);
        }
        setNavBarItemSelectedState(getTabViewAt(0));
    }

    protected void initView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LinearLayout.LayoutParams lpfl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lpfl.gravity = Gravity.CENTER;
        setLayoutParams(lpfl);
        setOrientation(LinearLayout.VERTICAL);
        // Styled attributes are read only when attrs or a default style is supplied.
        if(attrs != null || defStyleAttr > 0 || defStyleRes > 0) {
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TabMenuView,defStyleAttr,defStyleRes);
            tabStyleResId = styledAttributes.getResourceId(0, tabStyleResId);
            styledAttributes.recycle();
        }
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        // During construction the view has no parent, so getRootView is this view and the search
        // covers the layout just inflated.
        tabGrid = (GridLayout)getRootView().findViewById(R.id.tabGrid);
    }

    public TabMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0, 0);
    }

    public String getSelectedTabTag() {
        return selectedTag;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state, null included, goes to the superclass unchanged.
        if(!(state instanceof  TabSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        TabSavedState savedState = (TabSavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        selectedTag = savedState.selectedTag;
        // When tabs are not set yet, only the tag is kept and no view is highlighted.
        View candidate = findTabView(selectedTag);
        if(candidate != null) {
            setNavBarItemSelectedState(candidate);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superParcelable = super.onSaveInstanceState();
        TabSavedState result = new TabSavedState(superParcelable);
        result.selectedTag = selectedTag;
        return result;
    }

    /**
     * The parcel holds the superclass state followed by the selected tag; the read in the private
     * constructor must keep the same order as writeToParcel.
     */
    static class TabSavedState extends BaseSavedState {
        String selectedTag;
        TabSavedState(Parcelable superState) {
            super(superState);
        }

        public static final Creator<TabSavedState> CREATOR = new Creator<TabSavedState>() {
            @Override
            public TabSavedState createFromParcel(Parcel in) {
                return new TabSavedState(in);
            }

            @Override
            public TabSavedState[] newArray(int size) {
                return new TabSavedState[size];
            }
        };

        private TabSavedState(Parcel in) {
            super(in);
            selectedTag = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(selectedTag);
        }
    }

    /**
     * Read only when tabs are built or selected, so it must be set before setTabs to tint the tabs
     * it creates.
     */
    public void setForceWhiteColor(boolean forceWhiteColor) {
        this.forceWhiteColor = forceWhiteColor;
    }
}
