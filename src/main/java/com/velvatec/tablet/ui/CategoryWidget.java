/*
 * A checkable MoviButton used as a selectable chip: when active it is filled and outlined in the
 * given color with contrasting text, when inactive it is transparent with ink text, and its
 * content description says whether it is selected.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.graphics.Color;

public final class CategoryWidget extends MoviButton {
    public CategoryWidget(Context context, String label, int color, boolean active) {
        super(context, label); setCheckable(true); setChecked(active); setTextSize(13); setMaxLines(2); setPadding(dp(6), 0, dp(6), 0);
        // contrast weighs red, green and blue; pure red scores about 76 and so gets white text,
        // while white scores 255 and gets ink.
        setBackgroundTintList(UiKit.colors(active ? color : Color.TRANSPARENT)); setTextColor(active ? contrast(color) : UiKit.INK); setIconTint(UiKit.colors(active ? contrast(color) : UiKit.INK)); setStrokeColor(UiKit.colors(active ? color : Color.TRANSPARENT)); setStrokeWidth(active ? UiKit.strokeWidth(context, 1) : 0);
        setContentDescription(label + (active ? ", categoría seleccionada" : ", categoría")); setMinHeight(dp(48));
    }
    // Dark text on light category colors, white text otherwise
    private int contrast(int color){double luminance=Color.red(color)*.299+Color.green(color)*.587+Color.blue(color)*.114;return luminance>165?UiKit.INK:Color.WHITE;}
    private int dp(int value){return UiKit.dp(getContext(),value);}
}
