/*
 * Shows availability in three ways at once: a filled or hollow dot before the label, success or
 * danger colors, and a spoken description. A screen reader hears, for example, "Cocina, no
 * disponible" instead of the dot character.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.view.Gravity;

import com.google.android.material.textview.MaterialTextView;

/** Accessible status pill using text, shape and semantic token colors, never color alone. */
public final class StatusWidget extends MaterialTextView {
    public StatusWidget(Context context, String label, boolean available) {
        super(context);
        setText((available ? "● " : "○ ") + label);
        setTextSize(12); setTypeface(null, android.graphics.Typeface.BOLD);
        setGravity(Gravity.CENTER);
        setMinHeight(dp(40));
        setTextColor(available ? UiKit.SUCCESS_TEXT : UiKit.DANGER_TEXT);
        setBackground(UiKit.fill(context, available ? UiKit.SUCCESS_SOFT : UiKit.DANGER_SOFT, 12));
        setContentDescription(label + (available ? ", disponible" : ", no disponible"));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
