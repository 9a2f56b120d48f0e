/*
 * Builds and shows a modal dialog where the user picks one employee from a JSON list and, if that
 * employee requires a PIN, types four digits on an on-screen keypad before confirming. All views
 * are created in code inside show. The selection, the typed PIN, the employee rows and the keypad
 * keys live in local variables that the click listeners capture. Employee-row clicks and accepted
 * key presses call refresh, which repaints every row, the status line, the PIN cells, the keys and
 * the confirm button from that shared state. On confirm the dialog is dismissed first, and then
 * the callback receives the selected employee object and the PIN string.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvatec.tablet.R;

import java.util.ArrayList;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder for the dialog; the private constructor at the end keeps it from being
 * instantiated.
 */
public final class EmployeeAuthorizationDialog {
    /**
     * Convenience overload that supplies the default send-to-kitchen label and send icon, then
     * delegates to the full overload.
     */
    public static void show(
            Activity activity,
            JSONArray employees,
            BiConsumer<JSONObject, String> confirm
    ) {
        show(activity, employees, "Validar y enviar a cocina", R.drawable.ic_lucide_send, confirm);
    }

    /**
     * The employees array must be non-null because its length is read directly. Entries that are
     * not JSON objects are skipped. The callback runs at most once, and only through the confirm
     * button; the close button never calls it.
     */
    public static void show(
            Activity activity,
            JSONArray employees,
            String actionLabel,
            int actionIconResource,
            BiConsumer<JSONObject, String> confirm
    ) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 24));
        root.setBackground(UiKit.fill(activity, UiKit.SURFACE, 24));
        root.setClipToOutline(true);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.TOP);
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 56)));

        LinearLayout titleBlock = new LinearLayout(activity);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        TextView title = UiKit.text(activity, "Autorización de empleado", 24, UiKit.INK, true);
        title.setTypeface(UiKit.heading(activity), Typeface.BOLD);
        titleBlock.addView(title);
        TextView subtitle = UiKit.text(activity, "Selecciona un empleado e introduce el PIN", 13, UiKit.MUTED, false);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(activity, 5);
        titleBlock.addView(subtitle, subtitleParams);
        // Weight 1 with zero width lets the title block take all the width the 44dp close button
        // leaves over, which keeps that button at the end of the header.
        header.addView(titleBlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        FrameLayout closeButton = new FrameLayout(activity);
        closeButton.setBackground(UiKit.fill(activity, UiKit.BACKGROUND, 999));
        ImageView closeIcon = new ImageView(activity);
        closeIcon.setImageResource(R.drawable.ic_lucide_x);
        closeIcon.setColorFilter(UiKit.MUTED);
        closeButton.addView(closeIcon, new FrameLayout.LayoutParams(dp(activity, 20), dp(activity, 20), Gravity.CENTER));
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        closeButton.setOnClickListener(v -> dialog.dismiss());

        LinearLayout body = new LinearLayout(activity);
        // Zero height with weight 1 makes the body fill whatever height the fixed 56dp header and
        // its margin leave inside the dialog.
        LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        bodyParams.topMargin = dp(activity, 16);
        root.addView(body, bodyParams);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, 0, dp(activity, 20), 0);
        TextView listTitle = UiKit.text(activity, "Empleados", 13, UiKit.INK, true);
        list.addView(listTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 24)));
        // Vertical container that receives one row per employee; it sits inside the scroll view so
        // long lists scroll while the title stays fixed.
        LinearLayout selectedEmployees = new LinearLayout(activity);
        selectedEmployees.setOrientation(LinearLayout.VERTICAL);
        ScrollView listScroll = new ScrollView(activity);
        // Stretches the row container to the scroll view's height when there are only a few rows.
        listScroll.setFillViewport(true);
        listScroll.addView(selectedEmployees);
        list.addView(listScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        body.addView(list, new LinearLayout.LayoutParams(dp(activity, 300), LinearLayout.LayoutParams.MATCH_PARENT));

        View divider = new View(activity);
        divider.setBackgroundColor(UiKit.OUTLINE);
        body.addView(divider, new LinearLayout.LayoutParams(dp(activity, 1), LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout pinBlock = new LinearLayout(activity);
        pinBlock.setOrientation(LinearLayout.VERTICAL);
        pinBlock.setPadding(dp(activity, 22), 0, 0, 0);
        body.addView(pinBlock, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        LinearLayout pinHeader = new LinearLayout(activity);
        pinHeader.setGravity(Gravity.CENTER_VERTICAL);
        TextView pinTitle = UiKit.text(activity, "PIN del empleado", 13, UiKit.INK, true);
        pinHeader.addView(pinTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        TextView status = UiKit.text(activity, "Selecciona un empleado", 11, UiKit.MUTED, true);
        status.setGravity(Gravity.CENTER | Gravity.END);
        pinHeader.addView(status, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        pinBlock.addView(pinHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 22)));

        LinearLayout dots = new LinearLayout(activity);
        // Four cells, one per PIN digit; refresh walks this array to show filled and next-to-fill
        // positions, so its length must match the four-digit limit used elsewhere.
        TextView[] dotViews = new TextView[4];
        for (int i = 0; i < 4; i++) {
            TextView dot = UiKit.text(activity, "", 18, UiKit.INK, true);
            dot.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(0, dp(activity, 54), 1);
            if (i > 0) dotParams.setMarginStart(dp(activity, 9));
            dots.addView(dot, dotParams);
            dotViews[i] = dot;
        }
        LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 54));
        dotsParams.topMargin = dp(activity, 8);
        pinBlock.addView(dots, dotsParams);

        // Mutable state shared by the lambdas below. The selection is kept in a one-element array
        // because Java lambdas can only capture effectively final locals, while the selected
        // employee must change.
        StringBuilder pin = new StringBuilder();
        JSONObject[] selected = new JSONObject[1];
        ArrayList<EmployeeRow> rows = new ArrayList<>();
        ArrayList<TextView> keys = new ArrayList<>();

        // Created before the keypad and the employee rows so that their listeners can capture it
        // and pass it to refresh.
        MoviButton confirmButton = new MoviButton(activity, actionLabel);
        confirmButton.setIconResource(actionIconResource);

        LinearLayout keypad = new LinearLayout(activity);
        keypad.setOrientation(LinearLayout.VERTICAL);
        // The last row holds clear-all, zero and backspace; the click handler tells them apart by
        // exact label text.
        String[][] labels = {
                {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"Borrar", "0", "⌫"}
        };
        for (int row = 0; row < labels.length; row++) {
            LinearLayout keypadRow = new LinearLayout(activity);
            for (int column = 0; column < 3; column++) {
                String label = labels[row][column];
                TextView key = UiKit.text(activity, label, label.equals("Borrar") ? 10 : 16, UiKit.INK, true);
                key.setGravity(Gravity.CENTER);
                // Only row 3, columns 0 and 2 (the clear and backspace keys) get the background
                // fill; every digit key, including 0, gets the surface fill.
                key.setBackground(UiKit.outline(activity,
                        row == 3 && column != 1 ? UiKit.BACKGROUND : UiKit.SURFACE,
                        UiKit.OUTLINE,
                        1,
                        11));
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                if (column > 0) keyParams.setMarginStart(dp(activity, 9));
                keypadRow.addView(key, keyParams);
                keys.add(key);
                // label is a fresh local on each loop pass, so each lambda keeps its own key's
                // text.
                key.setOnClickListener(v -> {
                    // Presses are ignored, with no repaint, while nothing is selected or the
                    // selected employee has no PIN. optBoolean defaults to true, so an employee
                    // without a "has_pin" field counts as needing a PIN.
                    if (selected[0] == null || !selected[0].optBoolean("has_pin", true)) return;
                    if (label.equals("Borrar")) {
                        pin.setLength(0);
                    } else if (label.equals("⌫")) {
                        if (pin.length() > 0) pin.deleteCharAt(pin.length() - 1);
                    } else if (pin.length() < 4) {
                        pin.append(label);
                    }
                    refresh(activity, selected[0], pin, dotViews, status, rows, keys, confirmButton);
                });
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            if (row > 0) rowParams.topMargin = dp(activity, 9);
            keypad.addView(keypadRow, rowParams);
        }
        LinearLayout.LayoutParams keypadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        keypadParams.topMargin = dp(activity, 11);
        pinBlock.addView(keypad, keypadParams);

        TextView hint = UiKit.text(activity, "Introduce el PIN de 4 dígitos", 10, UiKit.MUTED, false);
        hint.setGravity(Gravity.CENTER);
        pinBlock.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 22)));

        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 54));
        actionParams.topMargin = dp(activity, 8);
        pinBlock.addView(confirmButton, actionParams);
        // Repeats the enablement rule from refresh before acting. The dialog is dismissed before
        // the callback runs, so the callback sees it already closed.
        confirmButton.setOnClickListener(v -> {
            if (selected[0] == null) return;
            boolean requiresPin = selected[0].optBoolean("has_pin", true);
            if (requiresPin && pin.length() != 4) return;
            dialog.dismiss();
            // For an employee without a PIN the string is empty, because row clicks clear it and
            // key presses are ignored for such employees.
            confirm.accept(selected[0], pin.toString());
        });

        // Rows are added only for object entries, so rows can be shorter than the employees array,
        // and indexes in the two do not line up.
        for (int i = 0; i < employees.length(); i++) {
            JSONObject employee = employees.optJSONObject(i);
            if (employee == null) continue;
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(activity, 11), 0, dp(activity, 11), 0);
            // optString yields an empty string when "name" is absent; initials then returns an
            // empty string too.
            TextView avatar = UiKit.text(activity, initials(employee.optString("name")), 12, UiKit.MUTED, true);
            avatar.setGravity(Gravity.CENTER);
            row.addView(avatar, new LinearLayout.LayoutParams(dp(activity, 38), dp(activity, 38)));

            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView name = UiKit.text(activity, employee.optString("name"), 13, UiKit.INK, true);
            text.addView(name);
            boolean hasPin = employee.optBoolean("has_pin", true);
            TextView pinState = UiKit.text(activity,
                    hasPin ? "Requiere PIN" : "Sin PIN",
                    10,
                    hasPin ? UiKit.WARNING : UiKit.SUCCESS,
                    true);
            Drawable stateIcon = activity.getDrawable(hasPin ? R.drawable.ic_lucide_lock_keyhole : R.drawable.ic_lucide_check);
            stateIcon.setTint(hasPin ? UiKit.WARNING : UiKit.SUCCESS);
            // Bounds must be set explicitly because setCompoundDrawables draws with the drawable's
            // current bounds; without them the icon would not show at 10dp.
            stateIcon.setBounds(0, 0, dp(activity, 10), dp(activity, 10));
            pinState.setCompoundDrawables(stateIcon, null, null, null);
            pinState.setCompoundDrawablePadding(dp(activity, 4));
            LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(activity, 16));
            stateParams.topMargin = dp(activity, 3);
            text.addView(pinState, stateParams);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            textParams.setMarginStart(dp(activity, 10));
            row.addView(text, textParams);

            TextView mark = UiKit.text(activity, "✓", 17, UiKit.PRIMARY, true);
            // INVISIBLE rather than GONE keeps the mark's space reserved, so the name column does
            // not shift width when the selection moves.
            mark.setVisibility(View.INVISIBLE);
            row.addView(mark, new LinearLayout.LayoutParams(dp(activity, 17), dp(activity, 22)));
            EmployeeRow employeeRow = new EmployeeRow(employee, row, avatar, name, mark);
            rows.add(employeeRow);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(activity, 64));
            // The top margin is decided by the count of rows already added, so only the gaps
            // between rows get spacing, even when entries were skipped.
            if (selectedEmployees.getChildCount() > 0) rowParams.topMargin = dp(activity, 10);
            selectedEmployees.addView(row, rowParams);
            // Switching employee clears the PIN so digits typed for one employee never carry over
            // to another.
            row.setOnClickListener(v -> {
                selected[0] = employee;
                pin.setLength(0);
                refresh(activity, selected[0], pin, dotViews, status, rows, keys, confirmButton);
            });
        }
        // The first valid employee is preselected. With no valid entries, the selection stays
        // null, the keys are dimmed and confirm stays disabled.
        if (!rows.isEmpty()) selected[0] = rows.get(0).employee;
        refresh(activity, selected[0], pin, dotViews, status, rows, keys, confirmButton);

        dialog.setContentView(root);
        OpenDialog.track(dialog);
        // The window is adjusted after show. The transparent background lets only the root's
        // rounded fill show, and the dim flag darkens the activity behind it.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.dimAmount = 0.58f;
            window.setAttributes(attributes);
            // Size is capped by the screen minus a 48dp margin. For example, at 2x density on a
            // 1280px-wide screen, 760dp is 1520px and 1280−96 is 1184px, so the width becomes
            // 1184px.
            int dialogWidth = Math.min(dp(activity, 760), activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 48));
            int dialogHeight = Math.min(dp(activity, 640), activity.getResources().getDisplayMetrics().heightPixels - dp(activity, 48));
            window.setLayout(dialogWidth, dialogHeight);
        }
    }

    /**
     * Recomputes every visual state from the current selection and PIN; it has no memory of
     * earlier calls, so calling it twice is harmless.
     */
    private static void refresh(
            Activity activity,
            JSONObject selected,
            StringBuilder pin,
            TextView[] dots,
            TextView status,
            ArrayList<EmployeeRow> rows,
            ArrayList<TextView> keys,
            MoviButton confirm
    ) {
        // False when nothing is selected, which dims the PIN cells and keys and disables confirm
        // as though no PIN applied.
        boolean needsPin = selected != null && selected.optBoolean("has_pin", true);
        for (EmployeeRow row : rows) {
            // Rows are matched to the selection by their "id" value rather than by object
            // identity. optInt returns 0 when the field is missing, so employees with equal ids,
            // including two without one, highlight together.
            boolean active = selected != null && row.employee.optInt("id") == selected.optInt("id");
            row.root.setBackground(UiKit.outline(activity,
                    active ? UiKit.PRIMARY_SOFT : UiKit.SURFACE,
                    active ? UiKit.PRIMARY : UiKit.OUTLINE,
                    active ? 2 : 1,
                    12));
            row.avatar.setBackground(UiKit.fill(activity, active ? UiKit.ACTION : UiKit.BACKGROUND, 999));
            row.avatar.setTextColor(active ? UiKit.ON_ACTION : UiKit.MUTED);
            row.mark.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        }
        if (selected == null) {
            status.setText("Selecciona un empleado");
            status.setTextColor(UiKit.MUTED);
        } else {
            status.setText(selected.optString("name") + (needsPin ? " · Requiere PIN" : " · Sin PIN"));
            status.setTextColor(needsPin ? UiKit.WARNING : UiKit.SUCCESS);
        }
        for (int i = 0; i < dots.length; i++) {
            boolean filled = i < pin.length();
            // The highlighted cell is the next one to fill. With "12" entered, cells 0 and 1 show
            // a dot and cell 2 is outlined; with four digits, none is outlined.
            boolean active = needsPin && i == pin.length() && pin.length() < 4;
            dots[i].setText(filled ? "•" : "");
            dots[i].setBackground(UiKit.outline(activity,
                    active ? UiKit.PRIMARY_SOFT : UiKit.BACKGROUND,
                    active ? UiKit.PRIMARY : UiKit.OUTLINE,
                    active ? 2 : 1,
                    11));
            dots[i].setAlpha(selected != null && needsPin ? 1f : 0.65f);
        }
        for (TextView key : keys) key.setAlpha(selected != null && needsPin ? 1f : 0.45f);
        // Confirm is allowed for any selected employee without a PIN, or with exactly four digits
        // when a PIN is required.
        boolean canConfirm = selected != null && (!needsPin || pin.length() == 4);
        confirm.setEnabled(canConfirm);
        confirm.setAlpha(canConfirm ? 1f : 0.45f);
    }

    /**
     * Takes the upper-cased first character of at most the first two whitespace-separated words.
     * For example, " ana maría lópez " gives "AM". Trimming first avoids a leading empty token,
     * and the isEmpty check covers the single empty token produced by a blank name.
     */
    private static String initials(String name) {
        StringBuilder result = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && result.length() < 2) result.append(Character.toUpperCase(word.charAt(0)));
        }
        return result.toString();
    }

    /**
     * Converts density-independent units to pixels by delegating to UiKit.
     */
    private static int dp(Activity activity, int value) {
        return UiKit.dp(activity, value);
    }

    /**
     * Pairs each employee object with the views that refresh restyles when the selection changes.
     */
    private static final class EmployeeRow {
        final JSONObject employee;
        final LinearLayout root;
        final TextView avatar;
        final TextView name;
        final TextView mark;

        EmployeeRow(JSONObject employee, LinearLayout root, TextView avatar, TextView name, TextView mark) {
            this.employee = employee;
            this.root = root;
            this.avatar = avatar;
            this.name = name;
            this.mark = mark;
        }
    }

    private EmployeeAuthorizationDialog() {}
}
