/*
 * Builds the server settings screen: a centered 620dp card holding a URL field, a status line, a
 * dark-mode switch and two action buttons, each stacked into the card through the add helper. The
 * dark-mode switch reads and writes the "dark_mode" flag in the "movi" shared preferences, applies
 * the theme, then tells the Listener. Both buttons run one shared click action that passes the
 * trimmed URL text to Listener.onSave.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.velvatec.tablet.R;

public final class ServerScreenWidget extends MoviScaffold {
    /**
     * Callbacks to the hosting code: onSave gets the entered URL, and onThemeChanged fires only
     * after the new theme has been stored and applied.
     */
    public interface Listener { void onSave(String url); void onThemeChanged(); }

    public ServerScreenWidget(Activity activity, String currentUrl,
                              Runnable back, Listener listener) {
        super(activity, "Ajustes del sistema", true, back, false);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(24), dp(24), dp(24), dp(24));
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(28), dp(28), dp(28), dp(28));
        card.setBackground(UiKit.outline(activity, UiKit.SURFACE, UiKit.OUTLINE, 1, 22));
        FrameLayout icon = new FrameLayout(activity);
        icon.setBackground(UiKit.fill(activity, UiKit.PRIMARY_SOFT, 16));
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.ic_lucide_server);
        image.setColorFilter(UiKit.PRIMARY);
        icon.addView(image, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
        card.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
        TextView title = UiKit.text(activity, "Configuración del servidor", 28, UiKit.INK, true);
        title.setTypeface(UiKit.heading(activity), Typeface.BOLD);
        add(card, title, 18, LinearLayout.LayoutParams.WRAP_CONTENT);
        add(card, UiKit.text(activity, "Conecta este dispositivo con el servidor Odoo del restaurante.", 14, UiKit.MUTED, false), 8, LinearLayout.LayoutParams.WRAP_CONTENT);
        MoviTextField field = new MoviTextField(activity, "URL del servidor", "https://odoo.restaurante.com", false);
        field.input().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The field starts with the caller's current URL, and 78 is a dp height, so this row has a
        // fixed height rather than wrapping its content.
        field.input().setText(currentUrl); add(card, field, 22, 78);
        TextView status = UiKit.text(activity, "●  Introduce la dirección y comprueba la conexión", 13, UiKit.MUTED, true);
        status.setPadding(dp(14), 0, dp(14), 0); status.setBackground(UiKit.fill(activity, UiKit.BACKGROUND, 12));
        add(card, status, 16, 48);
        LinearLayout modeRow = new LinearLayout(activity); modeRow.setGravity(Gravity.CENTER_VERTICAL);
        modeRow.setPadding(dp(14), 0, dp(14), 0); modeRow.setBackground(UiKit.fill(activity, UiKit.BACKGROUND, 12));
        TextView modeLabel = UiKit.text(activity, "Modo oscuro", 14, UiKit.INK, true);
        modeRow.addView(modeLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        MaterialSwitch mode = new MaterialSwitch(activity);
        // The switch is set from preferences before its listener is attached below, so restoring
        // the stored value neither writes preferences nor calls onThemeChanged. A missing key
        // means light mode.
        mode.setChecked(activity.getSharedPreferences("movi", Activity.MODE_PRIVATE).getBoolean("dark_mode", false));
        modeRow.addView(mode, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); add(card, modeRow, 16, 48);
        mode.setOnCheckedChangeListener((button, enabled) -> {
            // The flag is saved first, then the theme is applied, then the listener is notified,
            // so the listener already sees the new preference; apply() writes to disk
            // asynchronously.
            activity.getSharedPreferences("movi", Activity.MODE_PRIVATE).edit().putBoolean("dark_mode", enabled).apply(); UiKit.applyTheme(activity, enabled); listener.onThemeChanged();
        });
        LinearLayout actions = new LinearLayout(activity); MoviButton test = new MoviButton(activity, "Probar conexión").asOutlined();
        MoviButton save = new MoviButton(activity, "Guardar configuración"); actions.addView(test, new LinearLayout.LayoutParams(0, dp(52), 1));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, dp(52), 1); saveParams.setMarginStart(dp(12));
        actions.addView(save, saveParams); add(card, actions, 18, 52); content.addView(card, new LinearLayout.LayoutParams(dp(620), LinearLayout.LayoutParams.WRAP_CONTENT));
        View.OnClickListener action = v -> listener.onSave(field.input().getText().toString().trim());
        test.setOnClickListener(action);
        save.setOnClickListener(action);
    }

    /**
     * Adds a child at full width with a top gap. Heights are dp values except negative ones, which
     * pass through as layout constants. For example, add(card, status, 16, 48) gives a height of
     * dp(48) and a top margin of dp(16), while WRAP_CONTENT (-2) stays -2 so the child sizes
     * itself.
     */
    private void add(LinearLayout parent, View view, int top, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height < 0 ? height : dp(height));
        params.topMargin = dp(top); parent.addView(view, params);
    }
    /**
     * Converts dp to pixels with this view's context.
     */
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
