/*
 * Shows a screen for picking a sales point: a floating header with an optional back button and a
 * title, then a centered list with one row per JSON point. Each row shows the name, a session
 * status label and a colored dot. Only rows whose session is open pass their point to
 * Listener.onPoint; closed rows are dimmed and show a warning notice instead. content comes from
 * MoviScaffold and receives the header first and then the list body.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatec.tablet.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SalesPointScreenWidget extends MoviScaffold {
    public interface Listener { void onPoint(JSONObject point); }
    public SalesPointScreenWidget(Activity activity, JSONArray points, Runnable back, Listener listener) {
        super(activity, null, false, back, false);
        // Padding is cleared so the floating header and the list body set their own spacing.
        content.setPadding(0, 0, 0, 0);
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(40), 0, dp(40), 0); header.setBackground(UiKit.glass(activity, 12)); header.setClipToOutline(true); header.setElevation(dp(6));
        // The back button appears only when a back action is given, and the title's start margin
        // drops to 0 without it.
        if (back != null) {
            FrameLayout backButton = new FrameLayout(activity); backButton.setBackground(UiKit.fill(activity, UiKit.BACKGROUND, 12)); ImageView backIcon = new ImageView(activity); backIcon.setImageResource(R.drawable.ic_lucide_arrow_left); backIcon.setColorFilter(UiKit.INK); backButton.addView(backIcon, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER)); backButton.setContentDescription(UiKit.t(activity, R.string.back_to_login_desc)); header.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48))); backButton.setOnClickListener(v -> back.run());
        }
        TextView title = UiKit.text(activity, "Punto de venta", 22, UiKit.INK, true); title.setTypeface(UiKit.heading(activity), Typeface.BOLD); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(44)); lp.setMarginStart(dp(back == null ? 0 : 16)); header.addView(title, lp);
        // The header is wrapped by UiKit.floatBar and added to content first, above the list body.
        content.addView(UiKit.floatBar(activity, header, 84), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); body.setPadding(0, dp(46), 0, dp(10));
        LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < points.length(); i++) {
            // Each point becomes a 92 dp outlined row; the name takes all leftover width through
            // weight 1, so the status label and dot stay at the end.
            JSONObject point = points.optJSONObject(i); LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(18), 0, dp(18), 0); row.setBackground(UiKit.outline(activity, UiKit.SURFACE, UiKit.OUTLINE, 1, 15));
            TextView name = UiKit.text(activity, point.optString("name", "Punto de venta"), 18, UiKit.INK, true); name.setTypeface(UiKit.body(activity), Typeface.BOLD); row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            // A point is usable only when its session is open in Odoo.
            String state = point.optString("session_state", "").toLowerCase(); boolean open = point.optBoolean("session_open") && (state.equals("opened") || state.equals("opening_control"));
            // open needs session_open true and a state of opened or opening_control in any letter
            // case, so "Opened" counts while "closing_control" does not. The label, dot color, row
            // opacity and tap behavior all follow from it.
            TextView sessionLabel = UiKit.text(activity, open ? "Abierta" : "Cerrada · abrir en Odoo", 13, open ? UiKit.SUCCESS_TEXT : UiKit.WARNING_TEXT, true); sessionLabel.setGravity(Gravity.CENTER_VERTICAL); LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT); labelParams.setMarginEnd(dp(9)); row.addView(sessionLabel, labelParams);
            // The dot carries its own spoken state, and the row's description repeats the name and
            // tells the user how to open a closed point. Every row after the first gets a 12 dp
            // gap above it.
            FrameLayout indicator = new FrameLayout(activity); indicator.setBackground(UiKit.fill(activity, open ? UiKit.SUCCESS : UiKit.DISABLED, 999)); indicator.setContentDescription(open ? "Caja abierta" : "Caja cerrada"); row.addView(indicator, new LinearLayout.LayoutParams(dp(12), dp(12))); row.setClickable(true); row.setFocusable(true); row.setAlpha(open ? 1f : .72f); row.setContentDescription(point.optString("name", "Punto de venta") + (open ? ", caja abierta" : ", caja cerrada; abre la sesión en Odoo para continuar")); UiKit.addNativeTouchFeedback(row); LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(92)); if (i > 0) rowLp.topMargin = dp(12); list.addView(row, rowLp);
            // Closed rows stay clickable so a tap shows a warning notice instead of doing nothing.
            row.setOnClickListener(v -> { if (open) listener.onPoint(point); else TopNotice.show(activity, "Abre la sesión de este punto de venta en Odoo para comenzar a pedir.", TopNotice.Tone.WARNING); });
        }
        // The list is at most 760 dp wide and 64 dp narrower than the screen, so a 600 dp screen
        // gives 536 dp. The body gets weight 1 to fill the height below the header.
        int listWidth = Math.min(760, activity.getResources().getConfiguration().screenWidthDp - 64); body.addView(list, new LinearLayout.LayoutParams(dp(listWidth), LinearLayout.LayoutParams.WRAP_CONTENT)); content.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }
    private int dp(int v) { return UiKit.dp(getContext(), v); }
}
