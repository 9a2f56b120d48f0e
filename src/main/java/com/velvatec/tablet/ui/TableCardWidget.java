/*
 * Turns one table JSON object into a clickable rounded card that shows the table name, a colored
 * state dot in the top-right corner, and a thicker primary border when the table counts as
 * occupied. State comes from boolean flags or from substring matches on lowercased "state" text,
 * which falls back to "status" when "state" is absent.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/** Rounded restaurant table card with a state dot and non-color state cues. */
public final class TableCardWidget extends FrameLayout {
    public TableCardWidget(Context context, JSONObject table) {
        super(context);
        setClickable(true);
        setFocusable(true);
        // The outline is recomputed from the view's current size, and with clipping enabled it
        // trims the background and children to 18dp rounded corners.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(18));
            }
        });
        setClipToOutline(true);
        setElevation(0);
        UiKit.addNativeTouchFeedback(this);
        // The table counts as occupied if either flag is true or the state text contains "ocup":
        // "Ocupada" lowercases to "ocupada" and matches.
        boolean occupied = table.optBoolean("occupied") || table.optBoolean("prebilled") ||
                table.optString("state", table.optString("status", "")).toLowerCase(Locale.ROOT).contains("ocup");
        setBackground(UiKit.outline(context, UiKit.SURFACE, occupied ? UiKit.PRIMARY : UiKit.OUTLINE, occupied ? 2 : 1, 18));
        // A "name" value wins; without one, a label is built from the table number.
        TextView name = UiKit.text(context, table.optString("name", tableLabel(table)), 24, UiKit.INK, true);
        name.setTypeface(UiKit.heading(context), Typeface.BOLD); name.setGravity(Gravity.CENTER);
        addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        View state = new View(context); state.setBackground(UiKit.fill(context, stateColor(table), 6));
        LayoutParams dot = new LayoutParams(dp(11), dp(11), Gravity.TOP | Gravity.END);
        dot.topMargin = dp(16); dot.setMarginEnd(dp(16)); addView(state, dot);
        // The spoken text tells only occupied from free, even when the dot shows reserved or needs
        // cleaning.
        setContentDescription(table.optString("name", tableLabel(table)) + (occupied ? ", ocupada" : ", libre"));
    }

    /**
     * Checks run in priority order: reserved, needs cleaning, occupied, free. A table with both
     * reserved and occupied true gets the reserved color. Anything unmatched, including an empty
     * object, is free.
     */
    private int stateColor(JSONObject table) {
        String state = table.optString("state", table.optString("status", "")).toLowerCase(Locale.ROOT);
        if (table.optBoolean("reserved") || table.optBoolean("is_reserved") ||
                state.contains("reserv")) {
            return UiKit.RESERVED;
        }
        if (table.optBoolean("dirty") || table.optBoolean("needs_cleaning") ||
                state.contains("clean") || state.contains("limpiar")) {
            return UiKit.WARNING;
        }
        if (table.optBoolean("occupied") || table.optBoolean("prebilled") ||
                state.contains("ocup")) {
            return UiKit.PRIMARY;
        }
        return UiKit.SUCCESS;
    }

    /**
     * Pads the number to two digits, so 7 gives "A07" and 12 gives "A12". A missing, zero or
     * negative number gives "Mesa".
     */
    private String tableLabel(JSONObject table) {
        int number = table.optInt("number");
        return number > 0 ? String.format(Locale.US, "A%02d", number) : "Mesa";
    }
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
