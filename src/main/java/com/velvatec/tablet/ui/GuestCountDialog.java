/*
 * Shows a modal dialog that asks for a guest count through an on-screen numeric keypad. Typed
 * digits accumulate in one builder shared by every key handler, and a refresh step mirrors them
 * into the display, showing an em dash when the builder is empty. On confirm the digits are
 * parsed, and anything below 1 keeps the dialog open with a warning notice. Otherwise the dialog
 * is dismissed and the count is passed to onConfirm. The close icon dismisses the dialog without
 * calling back.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvatec.tablet.R;

import java.util.function.Consumer;

public final class GuestCountDialog {
    /**
     * Only the static show method is meant to be used, so no instances are made.
     */
    private GuestCountDialog() {}

    public static void show(Activity act, Consumer<Integer> onConfirm) {
        final StringBuilder digits = new StringBuilder();
        LinearLayout content = new LinearLayout(act);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(act, 22), dp(act, 12), dp(act, 22), dp(act, 20));
        FrameLayout header = new FrameLayout(act);
        TextView title = UiKit.text(act, "Número de comensales", 22, UiKit.INK, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 60 dp end margin keeps the title text clear of the 48 dp close button at the
        // header's end.
        titleParams.setMarginEnd(dp(act, 60));
        header.addView(title, titleParams);
        ImageView close = new ImageView(act);
        close.setImageResource(R.drawable.ic_lucide_x);
        close.setColorFilter(UiKit.INK);
        close.setPadding(dp(act, 14), dp(act, 14), dp(act, 14), dp(act, 14));
        close.setBackground(UiKit.fill(act, UiKit.CONTROL_SURFACE, 12));
        close.setClickable(true);
        close.setFocusable(true);
        close.setContentDescription("Cerrar");
        UiKit.addNativeTouchFeedback(close);
        header.addView(close, new FrameLayout.LayoutParams(dp(act, 48), dp(act, 48),
            Gravity.END | Gravity.CENTER_VERTICAL));
        content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 58)));
        TextView hint = UiKit.text(act, "Introduce el número de comensales.", 13, UiKit.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 42)));
        TextView display = UiKit.text(act, "—", 28, UiKit.PRIMARY, true);
        display.setTypeface(UiKit.data(act), Typeface.BOLD);
        display.setGravity(Gravity.CENTER);
        display.setBackground(UiKit.outline(act, UiKit.BACKGROUND, UiKit.PRIMARY, 2, 12));
        LinearLayout.LayoutParams displayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 68));
        displayParams.bottomMargin = dp(act, 10);
        content.addView(display, displayParams);
        Runnable refresh = () -> display.setText(digits.length() == 0 ? "—" : digits.toString());
        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"C", "0", "⌫"}};
        for (String[] row : keys) {
            LinearLayout line = new LinearLayout(act);
            for (String key : row) {
                TextView button = UiKit.text(act, key, 22, UiKit.INK, true);
                button.setTypeface(UiKit.data(act), Typeface.BOLD);
                button.setGravity(Gravity.CENTER);
                button.setClickable(true);
                button.setFocusable(true);
                // C and ⌫ get the soft primary fill, which sets them apart from the digit keys.
                button.setBackground(UiKit.fill(act, key.equals("C") || key.equals("⌫")
                    ? UiKit.PRIMARY_SOFT : UiKit.CONTROL_SURFACE, 10));
                UiKit.addNativeTouchFeedback(button);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(act, 64), 1);
                // Only keys after the first in a row get a start margin.
                if (line.getChildCount() > 0) params.setMarginStart(dp(act, 8));
                line.addView(button, params);
                button.setOnClickListener(pressed -> {
                    if (key.equals("C")) digits.setLength(0);
                    else if (key.equals("⌫")) {
                        if (digits.length() > 0) digits.deleteCharAt(digits.length() - 1);
                    }
                    else if (digits.length() < 9) {
                        String candidate = digits + key;
                        try {
                            if (Integer.parseInt(candidate) >= 0) { digits.setLength(0); digits.append(candidate); }
                        } catch (Exception ignored) {}
                    }
                    refresh.run();
                });
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 64));
            params.bottomMargin = dp(act, 10);
            content.addView(line, params);
        }
        MoviButton confirm = new MoviButton(act, "Abrir mesa");
        confirm.setTextSize(17);
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 66));
        confirmParams.topMargin = dp(act, 8);
        content.addView(confirm, confirmParams);
        AlertDialog dialog = new MaterialAlertDialogBuilder(act)
            .setView(content).create();
        close.setOnClickListener(pressed -> dialog.dismiss());
        confirm.setOnClickListener(pressed -> {
            int value;
            // Empty input makes parseInt throw, so the value becomes 0 and the warning is shown,
            // and "000" ends the same way.
            try { value = Integer.parseInt(digits.toString()); } catch (Exception e) { value = 0; }
            if (value < 1) {
                TopNotice.show(dialog, "Introduce al menos 1 comensal.", TopNotice.Tone.WARNING);
                return;
            }
            // The dialog is dismissed before the callback runs.
            dialog.dismiss(); onConfirm.accept(value);
        });
        // The dialog is registered with OpenDialog before it is shown.
        OpenDialog.track(dialog);
        dialog.show();
    }

    /**
     * Converts dp to pixels using the activity.
     */
    private static int dp(Activity act, int value) {
        return UiKit.dp(act, value);
    }
}
