/*
 * Builds three modal dialogs on an Activity: a four-digit PIN pad, a numeric editor and a
 * multi-line note editor, each passing the user's entry to a caller-supplied Consumer. The PIN pad
 * is assembled by hand from LinearLayouts and UiKit drawables. Its typed digits live in one
 * StringBuilder that the key listeners fill and a shared refresh Runnable reads to repaint and to
 * finish. The numeric editor attaches its own positive-button listener once the dialog is shown,
 * so bad input keeps it open, then focuses the field and raises the soft keyboard. All pixel sizes
 * go through dp, which delegates to UiKit.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.function.Consumer;

/** Small reusable modals for PIN entry, numeric edits and notes. */
public final class DialogWidgets {
    private DialogWidgets() {}

    /** Frameless PIN pad; confirms automatically once four digits are entered. */
    public static void pin(Activity activity, String employee, Consumer<String> onConfirm) {
        // A plain untitled Dialog is used so the rounded SURFACE root, shown over a transparent
        // window background set below, forms the visible card.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity,22), dp(activity,22), dp(activity,22), dp(activity,22));
        root.setBackground(UiKit.fill(activity, UiKit.SURFACE, 18));
        LinearLayout header = new LinearLayout(activity); header.setOrientation(LinearLayout.VERTICAL);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        // Shows up to two uppercase initials, e.g. "ana maria lopez" gives "AM".
        TextView avatar = UiKit.text(activity, initials(employee), 16, UiKit.ON_ACTION, true);
        avatar.setGravity(Gravity.CENTER); avatar.setBackground(UiKit.fill(activity, UiKit.ACTION, 29));
        header.addView(avatar, new LinearLayout.LayoutParams(dp(activity,58), dp(activity,58)));
        TextView title = UiKit.text(activity, "PIN de " + employee, 18, UiKit.INK, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity,26));
        titleParams.topMargin = dp(activity,8); header.addView(title, titleParams);
        TextView hint = UiKit.text(activity, "Introduce tu código de 4 dígitos", 11, UiKit.MUTED, false);
        header.addView(hint, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity,16)));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity,116)));
        // Digit buffer shared by the key listeners and refresh; it never exceeds four characters
        // because digits are appended only while the length is below four.
        StringBuilder pin = new StringBuilder();
        LinearLayout dots = new LinearLayout(activity); dots.setGravity(Gravity.CENTER);
        TextView[] views = new TextView[4];
        for (int i = 0; i < views.length; i++) {
            TextView dot = UiKit.text(activity, "", 1, UiKit.PRIMARY, false);
            dot.setBackground(UiKit.outline(activity, 0, UiKit.PRIMARY, 2, 8));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(activity,16), dp(activity,16));
            if (i > 0) params.setMarginStart(dp(activity,18));
            dots.addView(dot, params); views[i] = dot;
        }
        LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity,34));
        dotsParams.topMargin = dp(activity,18); root.addView(dots, dotsParams);
        // Fills one dot per entered digit and outlines the rest, e.g. "37" fills the first two. At
        // length four the dialog is dismissed before onConfirm runs, so the callback receives
        // exactly four digits once per completed entry.
        Runnable refresh = () -> { for (int i = 0; i < views.length; i++) views[i].setBackground(i < pin.length()
                ? UiKit.fill(activity, UiKit.PRIMARY, 8) : UiKit.outline(activity, 0, UiKit.PRIMARY, 2, 8));
            if (pin.length() == 4) { dialog.dismiss(); onConfirm.accept(pin.toString()); }};
        LinearLayout pad = new LinearLayout(activity); pad.setOrientation(LinearLayout.VERTICAL);
        // The empty bottom-left entry gets no background and no listener, acting as a spacer that
        // keeps 0 in the centre column.
        String[][] keys = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"","0","⌫"}};
        for (int r = 0; r < keys.length; r++) {
            LinearLayout row = new LinearLayout(activity);
            for (int c = 0; c < 3; c++) {
                String value = keys[r][c]; TextView key = UiKit.text(activity, value, 16, UiKit.INK, true); key.setGravity(Gravity.CENTER);
                if (!value.isEmpty()) { key.setBackground(UiKit.outline(activity, UiKit.BACKGROUND, UiKit.OUTLINE, 1, 10));
                    // Backspace on an empty buffer does nothing, and a digit pressed at four
                    // characters is ignored; refresh runs after every press either way.
                    key.setOnClickListener(v -> { if (value.equals("⌫")) { if (pin.length() > 0) pin.deleteCharAt(pin.length()-1); } else if (pin.length() < 4) pin.append(value); refresh.run(); }); }
                // Zero width with weight 1 splits each row into three equal columns, with an 8 dp
                // gap before the second and third.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(activity,52), 1); if (c > 0) params.setMarginStart(dp(activity,8));
                row.addView(key, params);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity,52)); if (r > 0) rowParams.topMargin = dp(activity,8); pad.addView(row, rowParams);
        }
        LinearLayout.LayoutParams padParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity,232));
        padParams.topMargin = dp(activity,18); root.addView(pad, padParams); dialog.setContentView(root);
        Window window = dialog.getWindow();
        // The transparent background lets only the rounded root show, and FLAG_DIM_BEHIND with
        // dimAmount 0.55 darkens the screen behind it.
        if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = dp(activity,356); params.height = dp(activity,462); params.dimAmount = 0.55f;
            window.setAttributes(params); }
        // The 356 by 462 dp size is applied again through setLayout after show(), in addition to
        // the window attributes set above.
        dialog.show(); if (dialog.getWindow() != null) dialog.getWindow().setLayout(dp(activity,356), dp(activity,462));
    }

    /**
     * The field is prefilled with String.valueOf(current), so 3 appears as "3.0"; the input type
     * allows a sign and a decimal point.
     */
    public static void number(Activity activity, String title, double current, Consumer<Double> onConfirm) {
        MoviTextField field = new MoviTextField(activity, title, "Introduce un valor", false);
        field.input().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        field.input().setText(String.valueOf(current)); field.input().setSelectAllOnFocus(true);
        // Both buttons start with null listeners; the positive one is given a listener in the show
        // listener, because getButton returns it only after the dialog is shown, and that listener
        // closes the dialog only on success.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity).setTitle(title).setView(field)
                .setNegativeButton("Cancelar", null).setPositiveButton("Aplicar", null).create();
        dialog.setOnShowListener(ignored -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Commas become dots, so "1,5" parses as 1.5. Empty or malformed text raises
                // NumberFormatException, which sets the error and leaves the dialog open;
                // otherwise the dialog is dismissed after onConfirm returns.
                try { onConfirm.accept(Double.parseDouble(field.input().getText().toString().replace(',', '.'))); dialog.dismiss(); }
                catch (NumberFormatException e) { field.setError("Valor no válido"); } }); focusKeyboard(dialog, field.input()); });
        dialog.show();
    }

    /**
     * Guardar passes the raw text, which may be empty, and the builder's buttons close the dialog
     * themselves; Cancelar calls nothing.
     */
    public static void note(Activity activity, String title, String message, String current, Consumer<String> onConfirm) {
        EditText input = new EditText(activity); input.setMinLines(5); input.setGravity(Gravity.TOP); input.setText(current);
        input.setHint("Escribe una indicación…"); input.setTextColor(UiKit.INK); input.setHintTextColor(UiKit.MUTED);
        input.setBackground(UiKit.outline(activity, UiKit.BACKGROUND, UiKit.OUTLINE, 1, 12)); input.setPadding(dp(activity,14), dp(activity,12), dp(activity,14), dp(activity,12));
        new MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message).setView(input)
                .setNegativeButton("Cancelar", null).setPositiveButton("Guardar", (d,w) -> onConfirm.accept(input.getText().toString())).show();
    }

    private static int dp(Context c,int v){return UiKit.dp(c,v);}
    /**
     * Takes the first letter of each whitespace-separated word until two are collected; a blank
     * name yields an empty string, since the single empty part is skipped.
     */
    private static String initials(String name){StringBuilder b=new StringBuilder();for(String p:name.trim().split("\\s+"))if(!p.isEmpty()&&b.length()<2)b.append(Character.toUpperCase(p.charAt(0)));return b.toString();}
    /**
     * Installs focusKeyboard as the show listener, replacing any listener set earlier, and then
     * shows the dialog.
     */
    private static void showKeyboard(AlertDialog dialog, EditText input) {
        dialog.setOnShowListener(ignored -> focusKeyboard(dialog, input));
        dialog.getWindow(); dialog.show();
    }

    /**
     * Focuses the input and sets the window's soft input mode to always visible. The showSoftInput
     * request is posted on the input's queue to run 120 ms later rather than at once, and is
     * skipped if no InputMethodManager is returned.
     */
    private static void focusKeyboard(AlertDialog dialog, EditText input) {
        input.requestFocus();
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        input.postDelayed(() -> {
            InputMethodManager im = (InputMethodManager) input.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }, 120);
    }
}
