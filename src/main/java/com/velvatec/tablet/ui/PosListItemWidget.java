/*
 * Builds an outlined card row whose two stacked text lines are centered vertically, and whose tap
 * and focus behavior follows the clickable flag.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.android.material.card.MaterialCardView;

/** Tappable list row with a title and a subtitle, outlined like the other list rows. */
public final class PosListItemWidget extends MaterialCardView {
    public PosListItemWidget(Activity activity, String title, String subtitle, boolean clickable) {
        super(activity);
        setRadius(dp(15));
        setCardElevation(0);
        setCardBackgroundColor(UiKit.SURFACE);
        setStrokeColor(UiKit.colors(UiKit.OUTLINE));
        setStrokeWidth(UiKit.strokeWidth(activity, 1));
        // Focusability follows the same flag, so a non-clickable row is skipped by keyboard and
        // accessibility focus as well as by taps.
        setClickable(clickable);
        setFocusable(clickable);
        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setGravity(Gravity.CENTER_VERTICAL);
        texts.setPadding(dp(18), 0, dp(18), 0);
        texts.addView(UiKit.text(activity, title, 17, UiKit.INK, true));
        texts.addView(UiKit.text(activity, subtitle, 13, UiKit.MUTED, false));
        // The text column fills the whole card, so taps anywhere on the row reach the card.
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Screen readers and text lookups see both lines as one string; for example, title "A" and
        // subtitle "B" give "A, B".
        setContentDescription(title + ", " + subtitle);
    }

    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
