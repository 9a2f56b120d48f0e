/*
 * Builds the employee picker: a heading, helper text and a scrollable list with one row per JSON
 * employee, where tapping a row passes that employee object to the listener. When a selected
 * employee and a PIN callback are both given, the matching row is outlined and tinted, and a
 * fixed-height four-digit keypad is appended below the list. The keypad keeps its digits in a
 * local builder that its key handlers, its dot refresh and its confirm button share. Confirm is
 * enabled only at exactly four digits, and then hands the PIN string to onPin.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvatec.tablet.R;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EmployeeScreenWidget extends MoviScaffold {
    public interface Listener {
        void onEmployee(JSONObject employee);
    }

    public EmployeeScreenWidget(Activity act, JSONArray employees, Runnable back, Listener listener) {
        // Passes null for the selection and both PIN callbacks, so no row is highlighted and no
        // keypad is added.
        this(act, employees, back, listener, null, null, null);
    }

    public EmployeeScreenWidget(
        Activity act, JSONArray employees, Runnable back, Listener listener,
        JSONObject selected, Consumer<String> onPin, Runnable cancelPin
    ) {
        super(act, "Empleados", true, back, false);
        content.setPadding(0, 0, 0, 0);
        LinearLayout identityPanel = new LinearLayout(act);
        identityPanel.setOrientation(LinearLayout.VERTICAL);
        // Vertical padding shrinks from 28/24 dp to 20/10 dp when an employee is selected, which
        // leaves the list more room above the 348 dp keypad.
        identityPanel.setPadding(dp(16), selected != null ? dp(20) : dp(28), dp(16), selected != null ? dp(10) : dp(24));
        TextView title = UiKit.text(act, "¿Quién está trabajando?", 24, UiKit.INK, true);
        title.setTypeface(UiKit.heading(act), Typeface.BOLD);
        // setAccessibilityHeading needs API 28, so older devices just get a bold title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        identityPanel.addView(title);
        TextView helper = UiKit.text(act, "Selecciona tu perfil para registrar la sesión.", 14, UiKit.MUTED, false);
        LinearLayout.LayoutParams helperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        helperParams.topMargin = dp(16);
        identityPanel.addView(helper, helperParams);
        LinearLayout list = new LinearLayout(act);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int index = 0; index < employees.length(); index++) {
            JSONObject employee = employees.optJSONObject(index);
            // A missing has_pin reads as false, so the row is labelled "Acceso directo".
            boolean requiresPin = employee.optBoolean("has_pin");
            PosListItemWidget row = new PosListItemWidget(act,
                employee.optString("name"), requiresPin ? "Requiere PIN" : "Acceso directo", true);
            // Ids are compared with optInt, where a missing id reads as 0 on either side.
            if (selected != null && selected.optInt("id") == employee.optInt("id")) {
                row.setStrokeColor(UiKit.colors(UiKit.PRIMARY)); row.setStrokeWidth(dp(2));
                row.setBackgroundTintList(UiKit.colors(UiKit.PRIMARY_SOFT));
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72));
            // Only rows after the first get a top gap, so the list starts flush with the scroller.
            if (index > 0) rowParams.topMargin = dp(10);
            list.addView(row, rowParams);
            // Each lambda captures its own loop-local employee, so every row reports the object it
            // was built from.
            row.setOnClickListener(view -> listener.onEmployee(employee));
        }
        ScrollView scroller = new ScrollView(act);
        scroller.addView(list);
        // Zero height with weight 1 lets the scroller take whatever height the title and helper
        // leave in identityPanel.
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        listParams.topMargin = dp(selected != null ? 10 : 16);
        identityPanel.addView(scroller, listParams);
        content.addView(identityPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (selected != null && onPin != null) {
            // 348 dp is the keypad's full stack: 10+14 padding, 42 for the dots, 8+216 for the
            // grid and 10+48 for the confirm button.
            content.addView(keypad(act, selected, onPin, cancelPin),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(348)));
        }
    }

    /**
     * Returns the PIN panel; its state lives only in this call's locals, so each rebuild of the
     * screen starts with an empty PIN.
     */
    private View keypad(Activity act, JSONObject selected, Consumer<String> onPin, Runnable cancelPin) {
        LinearLayout panel = new LinearLayout(act); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14), dp(10), dp(14), dp(14));
        panel.setBackground(UiKit.outline(act, UiKit.SURFACE, UiKit.OUTLINE, 1, 0));
        // Holds 0 to 4 digits, and one dot is shown per digit.
        StringBuilder pin = new StringBuilder(); TextView[] dots = new TextView[4];
        LinearLayout dotsRow = new LinearLayout(act);
        dotsRow.setGravity(Gravity.CENTER);
        for (int index = 0; index < dots.length; index++) {
            TextView dot = new TextView(act);
            dot.setBackground(UiKit.outline(act, Color.TRANSPARENT, UiKit.PRIMARY, 2, 7));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(14), dp(14));
            if (index > 0) params.setMarginStart(dp(36));
            dotsRow.addView(dot, params); dots[index] = dot;
        }
        panel.addView(dotsRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(42)));
        MoviButton confirm = new MoviButton(act, "Confirmar PIN");
        confirm.setIconResource(R.drawable.ic_lucide_check);
        confirm.setIconPadding(dp(8));
        // Redraws after every key press, e.g. with pin "12", dots 0 and 1 are filled, 2 and 3 are
        // outlined, and confirm stays disabled at 0.45 alpha.
        Runnable refresh = () -> {
            for (int index = 0; index < dots.length; index++) {
                dots[index].setBackground(index < pin.length()
                    ? UiKit.fill(act, UiKit.PRIMARY, 7)
                    : UiKit.outline(act, Color.TRANSPARENT, UiKit.PRIMARY, 2, 7));
            }
            confirm.setEnabled(pin.length() == 4); confirm.setAlpha(pin.length() == 4 ? 1 : .45f);
        };
        String[][] keys = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"C", "0", "⌫"}};
        LinearLayout grid = new LinearLayout(act); grid.setOrientation(LinearLayout.VERTICAL);
        for (int row = 0; row < keys.length; row++) {
            LinearLayout line = new LinearLayout(act);
            for (int column = 0; column < keys[row].length; column++) {
                String key = keys[row][column];
                TextView button = UiKit.text(act, key, 16, UiKit.INK, true); button.setGravity(Gravity.CENTER);
                if (key.equals("C")) button.setTextColor(UiKit.DANGER);
                button.setBackground(UiKit.outline(act,
                    key.equals("⌫") ? UiKit.PRIMARY_SOFT : key.equals("C") ? UiKit.DANGER_SOFT : UiKit.CONTROL_SURFACE,
                    key.equals("⌫") ? UiKit.PRIMARY : key.equals("C") ? UiKit.DANGER : UiKit.OUTLINE, 1, 14));
                button.setOnClickListener(view -> {
                    // C empties the PIN, ⌫ removes the last digit only if there is one, and digit
                    // keys are ignored once four digits are held.
                    if (key.equals("C")) pin.setLength(0);
                    else if (key.equals("⌫")) { if (pin.length() > 0) pin.deleteCharAt(pin.length() - 1); }
                    else if (pin.length() < 4) pin.append(key);
                    refresh.run();
                });
                // Zero width with weight 1 splits each row into three equal columns.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
                if (column > 0) params.setMarginStart(dp(8));
                line.addView(button, params);
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
            if (row > 0) rowParams.topMargin = dp(8);
            grid.addView(line, rowParams);
        }
        // 216 dp fits four 48 dp rows plus three 8 dp gaps (192 + 24).
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(216));
        gridParams.topMargin = dp(8);
        panel.addView(grid, gridParams);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        buttonParams.topMargin = dp(10);
        panel.addView(confirm, buttonParams);
        // The length is checked again here even though refresh disables the button below four
        // digits.
        confirm.setOnClickListener(view -> { if (pin.length() == 4) onPin.accept(pin.toString()); });
        // The first refresh sets the empty dots and the disabled confirm state before the panel is
        // shown.
        refresh.run(); return panel;
    }

    /**
     * Converts dp to pixels using this view's context.
     */
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
