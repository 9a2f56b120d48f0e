/*
 * Builds the tables screen from a floors array: a floating app bar, a row of floor chips when
 * there is more than one floor, a scrollable grid of table cards for the selected floor, and a
 * status legend below the grid. Floor chip and card clicks only report to the Listener, with the
 * chosen floor index or the tapped table's JSON object. The number of grid columns depends on the
 * screen's current width in dp.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import com.velvatec.tablet.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableScreenWidget extends MoviScaffold {
    /**
     * onFloor receives the tapped floor's position in the floors array; onTable receives the same
     * JSON object the card was built from.
     */
    public interface Listener { void onFloor(int index); void onTable(JSONObject table); }

    public TableScreenWidget(Activity activity, JSONArray floors, int floorIndex,
                             String employeeName, boolean iotConnected,
                             Runnable back, Listener listener) {
        // No title is passed to the scaffold because this screen supplies its own app bar, and the
        // content padding is cleared so that bar spans the full width.
        super(activity, null, false, back, false);
        content.setPadding(0, 0, 0, 0);
        LinearLayout appBar = appBar(activity, employeeName, iotConnected, back);
        content.addView(UiKit.floatBar(activity, appBar, 82), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // With more than one floor, one chip per floor switches between them.
        if (floors.length() > 1) {
            LinearLayout floorBar = new LinearLayout(activity); floorBar.setPadding(dp(32), dp(16), dp(32), 0);
            for (int i = 0; i < floors.length(); i++) {
                // Copied to a final local because the lambda must capture a fixed value, not the
                // changing loop counter.
                final int index = i;
                // The chip whose position equals floorIndex is drawn as selected.
                CategoryWidget chip = new CategoryWidget(activity, floors.optJSONObject(i).optString("name"), UiKit.PRIMARY, i == floorIndex);
                chip.setOnClickListener(v -> listener.onFloor(index));
                LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
                if (i > 0) chipParams.setMarginStart(dp(8)); floorBar.addView(chip, chipParams);
            }
            content.addView(floorBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        LinearLayout workspace = new LinearLayout(activity); workspace.setOrientation(LinearLayout.VERTICAL);
        workspace.setPadding(dp(32), dp(32), dp(32), dp(10));
        // floorIndex must point at an existing floor, because the object returned for it is used
        // directly. A floor with no "tables" array yields an empty grid.
        if (floors.length() > 0) {
            JSONArray tables = floors.optJSONObject(floorIndex).optJSONArray("tables");
            LinearLayout grid = new LinearLayout(activity);
            grid.setOrientation(LinearLayout.VERTICAL);
            if (tables != null) {
                int width = activity.getResources().getConfiguration().screenWidthDp;
                // The breakpoints are widths in dp: 1280 gives 6 columns, 900 gives 4, and 600
                // gives 3.
                int columns = width >= 1180 ? 6 : (width >= 840 ? 4 : 3);
                // Rows step by the column count. For example, 10 tables in 4 columns make rows
                // starting at 0, 4 and 8, and the last row holds tables 8 and 9 plus two Spaces.
                for (int i = 0; i < tables.length(); i += columns) {
                    LinearLayout row = new LinearLayout(activity);
                    for (int column = 0; column < columns; column++) {
                        int index = i + column;
                        View cell;
                        if (index < tables.length()) {
                            JSONObject table = tables.optJSONObject(index);
                            TableCardWidget card = new TableCardWidget(activity, table);
                            cell = card;
                            // table is a per-iteration local, so each card reports its own object.
                            card.setOnClickListener(v -> listener.onTable(table));
                        } else {
                            // Empty cells get the same weight as cards, so a short last row keeps
                            // its cards the same width as the cards in full rows.
                            cell = new android.widget.Space(activity);
                        }
                        // Every cell has equal weight and a fixed 185dp height; a 16dp start
                        // margin separates each column after the first.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(185), 1);
                        if (column > 0) params.setMarginStart(dp(16)); row.addView(cell, params);
                    }
                    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(185));
                    if (i > 0) rowParams.topMargin = dp(16); grid.addView(row, rowParams);
                }
            }
            // Padding is not clipped, so content can scroll through the padding area, and
            // fillViewport false keeps the grid at its natural height.
            ScrollView area = new ScrollView(activity); area.setClipToPadding(false);
            area.setFillViewport(false); area.addView(grid);
            // Zero height with weight 1 makes the scroll area take whatever height the legend
            // leaves.
            workspace.addView(area, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            // With no floors, a weighted empty view takes the grid's place so the legend still
            // sits at the bottom.
            workspace.addView(new android.widget.Space(activity), new LinearLayout.LayoutParams(1, 0, 1));
        }

        // Items align to the end, and each entry's width is a fixed dp value given in the calls
        // below.
        LinearLayout legend = new LinearLayout(activity); legend.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        TextView title = UiKit.text(activity, "Estado", 11, UiKit.MUTED, true); title.setLetterSpacing(.09f);
        legend.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(32)));
        addLegend(legend, legendItem(activity, "Libre", UiKit.SUCCESS, UiKit.SUCCESS), 10, 58);
        addLegend(legend, legendItem(activity, "Ocupada", UiKit.PRIMARY, UiKit.PRIMARY), 10, 70);
        addLegend(legend, legendItem(activity, "Por limpiar", UiKit.WARNING, UiKit.WARNING), 10, 84);
        addLegend(legend, legendItem(activity, "Reservada", UiKit.RESERVED, UiKit.RESERVED), 10, 82);
        workspace.addView(legend, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(32)));
        // Weight 1 gives the workspace all the height left under the app bar and the optional
        // floor bar.
        content.addView(workspace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Builds the bar from left to right: back button, fixed title, flexible spacer, IoT pill and
     * initials avatar. The IoT dot and text use success colors when iotConnected is true and
     * danger colors otherwise.
     */
    private LinearLayout appBar(Activity activity, String name, boolean iotConnected, Runnable back) {
        LinearLayout bar = new LinearLayout(activity); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(32), 0, dp(32), 0); bar.setBackground(UiKit.glass(activity, 12));
        bar.setClipToOutline(true); bar.setElevation(dp(6));

        FrameLayout backButton = new FrameLayout(activity); backButton.setBackground(UiKit.fill(activity, UiKit.SURFACE_ALT, 12));
        ImageView arrow = new ImageView(activity); arrow.setImageResource(R.drawable.ic_lucide_arrow_left); arrow.setColorFilter(UiKit.INK);
        backButton.addView(arrow, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        backButton.setContentDescription(UiKit.t(activity, R.string.back_to_tables_desc)); bar.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Runs the same Runnable that was given to the scaffold.
        backButton.setOnClickListener(v -> back.run());
        TextView title = UiKit.text(activity, "Restaurante principal", 22, UiKit.INK, true);
        title.setTypeface(UiKit.heading(activity), Typeface.BOLD);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44));
        titleParams.setMarginStart(dp(16));
        bar.addView(title, titleParams);

        bar.addView(new android.widget.Space(activity), new LinearLayout.LayoutParams(0, 1, 1));
        LinearLayout service = new LinearLayout(activity); service.setGravity(Gravity.CENTER_VERTICAL);
        service.setPadding(dp(10), 0, dp(10), 0); service.setBackground(UiKit.fill(activity, UiKit.SUCCESS_SOFT, 16));
        View dot = new View(activity); dot.setBackground(UiKit.fill(activity, iotConnected ? UiKit.SUCCESS : UiKit.DANGER, 4));
        service.addView(dot, new LinearLayout.LayoutParams(dp(7), dp(7)));
        TextView serviceText = UiKit.text(activity, "IoT", 12, iotConnected ? UiKit.SUCCESS_TEXT : UiKit.DANGER_TEXT, true);
        LinearLayout.LayoutParams serviceTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        serviceTextParams.setMarginStart(dp(6));
        service.addView(serviceText, serviceTextParams);
        bar.addView(service, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(32)));

        TextView avatar = UiKit.text(activity, initials(name), 11, UiKit.ON_ACTION, true);
        avatar.setTypeface(UiKit.heading(activity), Typeface.BOLD); avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(UiKit.fill(activity, UiKit.ACTION, 17));
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(34), dp(34));
        avatarParams.setMarginStart(dp(10)); bar.addView(avatar, avatarParams);
        return bar;
    }

    /**
     * Builds a 9dp dot with a 1dp stroke next to a small muted label; every call here passes the
     * same color for fill and stroke.
     */
    private LinearLayout legendItem(Activity activity, String label, int fill, int stroke) {
        LinearLayout item = new LinearLayout(activity); item.setGravity(Gravity.CENTER_VERTICAL);
        View dot = new View(activity); dot.setBackground(UiKit.outline(activity, fill, stroke, 1, 5));
        item.addView(dot, new LinearLayout.LayoutParams(dp(9), dp(9)));
        TextView text = UiKit.text(activity, label, 10, UiKit.MUTED, false);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(13));
        textParams.setMarginStart(dp(6)); item.addView(text, textParams);
        return item;
    }
    /**
     * Width and gap are in dp, and the height is fixed at 13dp.
     */
    private void addLegend(LinearLayout parent, View child, int leftGap, int width) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(width), dp(13));
        params.setMarginStart(dp(leftGap)); parent.addView(child, params);
    }
    /**
     * Takes the uppercased first letter of the first two words, so "ana maría lópez" gives "AM"
     * and "  luis " gives "L", while a blank name gives the dash. The name must not be null, since
     * it is trimmed directly.
     */
    private String initials(String value) {
        StringBuilder result = new StringBuilder();
        for (String part : value.trim().split("\\s+")) {
            // An empty part appears only when the trimmed string is empty, because split then
            // returns a single empty string.
            if (!part.isEmpty() && result.length() < 2) result.append(Character.toUpperCase(part.charAt(0)));
        }
        return result.length() == 0 ? "—" : result.toString();
    }
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
