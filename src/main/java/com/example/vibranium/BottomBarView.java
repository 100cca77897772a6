/*
 * Builds a horizontal, right-to-left bar of three tab buttons, each an icon above a label, plus a
 * contact icon, and reports every tap to a Listener. The selected index is stored so that a tab
 * tap can tell the listener whether that tab was already selected. setSelectedTab and
 * setContactOpen only recolor and mark views and never call the listener, so the owner calls them
 * after it has acted on a tap.
 */
package com.example.vibranium;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/** The bottom tabs in WebsiteConfig.ROOTS order (home, courses, account) and the contact button. */
final class BottomBarView extends LinearLayout {
    /**
     * onTab gets the tab index and true when that tab was already selected; onContact gets the
     * contact view, for example to anchor a popup to it.
     */
    interface Listener {
        void onTab(int target, boolean skipAnimations);
        void onContact(View anchor);
    }

    /**
     * Color of unselected tabs and of the closed contact icon; the selected tab and the open
     * contact icon use MainActivity.ORANGE instead.
     */
    private static final int DIM = 0x99FFFFFF;
    /**
     * LABELS and ICONS are parallel arrays: index i of each belongs to tab i, and the length of
     * LABELS sets the number of tabs.
     */
    private static final String[] LABELS = {"الرئيسية", "الدورات", "حسابي"};
    private static final int[] ICONS = {R.drawable.ic_home, R.drawable.ic_courses, R.drawable.ic_person};
    private final LinearLayout[] tabs = new LinearLayout[LABELS.length];
    private final ImageView contact;
    private int selected;

    BottomBarView(Context context, Listener listener) {
        super(context);
        // Right-to-left direction puts tab 0 at the right edge and the contact button, added last,
        // at the far left.
        setLayoutDirection(LAYOUT_DIRECTION_RTL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(MainActivity.BAR_GRAY);
        setElevation(dp(6));
        Typeface bold = ResourcesCompat.getFont(context, R.font.noto_naskh_arabic_bold);
        for (int index = 0; index < tabs.length; index++) {
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            tab.setClickable(true);
            tab.setContentDescription(LABELS[index]);
            ImageView icon = new ImageView(context);
            icon.setImageResource(ICONS[index]);
            tab.addView(icon, new LayoutParams(dp(24), dp(24)));
            TextView label = new TextView(context);
            label.setText(LABELS[index]);
            label.setTextSize(11);
            if (bold != null) label.setTypeface(bold);
            label.setGravity(Gravity.CENTER);
            tab.addView(label, new LayoutParams(-2, -2));
            // An effectively final copy of index, so each click lambda keeps its own tab number
            // rather than the loop variable.
            int target = index;
            // A tap on the tab that is already selected asks for its root again.
            tab.setOnClickListener(view -> listener.onTab(target, target == selected));
            // Width 0 with weight 1 gives the three tabs equal shares of the width the 56dp
            // contact button leaves.
            addView(tab, new LayoutParams(0, -1, 1f));
            tabs[index] = tab;
        }
        contact = new ImageView(context);
        contact.setImageResource(R.drawable.ic_contact);
        contact.setContentDescription("تواصل معنا");
        contact.setPadding(dp(14), dp(14), dp(14), dp(14));
        contact.setClickable(true);
        contact.setOnClickListener(listener::onContact);
        addView(contact, new LayoutParams(dp(56), dp(56)));
        // Sets the initial colors before any tap: tab 0 selected and the contact icon dimmed.
        setSelectedTab(0);
        setContactOpen(false);
    }

    /**
     * Converts dp to whole pixels with the display density, rounded; at density 2.5, 24dp gives 60
     * px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Stores index for the re-tap check in the click lambda, then recolors every tab;
     * getChildAt(0) and getChildAt(1) depend on the constructor adding the icon before the label.
     */
    void setSelectedTab(int index) {
        selected = index;
        for (int tab = 0; tab < tabs.length; tab++) {
            int color = tab == index ? MainActivity.ORANGE : DIM;
            tabs[tab].setSelected(tab == index);
            ((ImageView) tabs[tab].getChildAt(0)).setColorFilter(color);
            ((TextView) tabs[tab].getChildAt(1)).setTextColor(color);
        }
    }

    void setContactOpen(boolean open) {
        contact.setSelected(open);
        contact.setColorFilter(open ? MainActivity.ORANGE : DIM);
    }
}
