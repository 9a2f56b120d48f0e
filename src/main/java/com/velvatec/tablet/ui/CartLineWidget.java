/*
 * Builds one horizontal cart row from a JSON order line: thumbnail, name with option or kitchen
 * note, sent/pending pill, formatted subtotal, quantity stepper and an overflow button. User
 * actions leave the row only through Listener: the stepper reports -1 or +1 through onChange, and
 * the overflow popup calls onEdit, onChangeCourse or onDelete. The line's "printed" flag locks the
 * row: the overflow button is dimmed and gets no click handler, and !printed is passed to the
 * stepper.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvatec.tablet.R;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class CartLineWidget extends LinearLayout {
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    private static final Map<String, Bitmap> CACHE = new ConcurrentHashMap<>();

    /**
     * onChange receives a step of -1 or +1, never an absolute quantity; the other three callbacks
     * come from the overflow menu.
     */
    public interface Listener {
        void onChange(int delta);
        void onEdit();
        void onChangeCourse();
        void onDelete();
    }

    /**
     * selected only switches the background between PRIMARY_SOFT and SURFACE; every field is read
     * through opt getters, so missing keys fall back to defaults instead of throwing.
     */
    public CartLineWidget(Context context, JSONObject line, boolean selected, Listener listener) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(10), dp(10), dp(10), dp(10));
        setBackground(UiKit.fill(context, selected ? UiKit.PRIMARY_SOFT : UiKit.SURFACE, 14));
        setClickable(true);
        setFocusable(true);
        setElevation(dp(1));

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(UiKit.SURFACE_ALT);
        image.setClipToOutline(true);
        image.setBackground(UiKit.fill(context, UiKit.SURFACE_ALT, 12));
        addView(image, new LayoutParams(dp(76), dp(68)));
        ProductImageLoader.load(image, line);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = UiKit.text(context, line.optString("name"), 14, UiKit.INK, true);
        name.setMaxLines(1);
        content.addView(name, new LayoutParams(LayoutParams.MATCH_PARENT, dp(20)));

        // Options text takes priority and kitchen_note shows only when it is missing or blank
        // after trimming; if both are empty the view is still added, keeping the column's 20 + 18
        // + 20 dp layout.
        String note = line.optString("_options_text", "").trim();
        if (note.isEmpty()) note = line.optString("kitchen_note", "").trim();
        TextView noteView = UiKit.text(context, note, 12, UiKit.MUTED, false);
        noteView.setMaxLines(1);
        content.addView(noteView, new LayoutParams(LayoutParams.MATCH_PARENT, dp(18)));

        // printed picks the pill's text and colours and also decides whether the stepper and
        // overflow menu stay editable.
        boolean printed = line.optBoolean("printed");
        String productName = line.optString("name");
        TextView state = UiKit.text(context, UiKit.t(context, printed ? com.velvatec.tablet.R.string.cart_status_sent : com.velvatec.tablet.R.string.cart_status_pending), 12, printed ? UiKit.SUCCESS_TEXT : UiKit.WARNING_TEXT, true);
        state.setGravity(Gravity.CENTER);
        state.setPadding(dp(8), 0, dp(8), 0);
        state.setBackground(UiKit.fill(context, printed ? UiKit.SUCCESS_SOFT : UiKit.WARNING_SOFT, 999));
        content.addView(state, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(20)));
        // Zero width with weight 1 gives the text column whatever width remains after the
        // fixed-size image, price, stepper and overflow button.
        LayoutParams contentParams = new LayoutParams(0, dp(68), 1);
        contentParams.setMarginStart(dp(16));
        addView(content, contentParams);

        // Falls back to price_subtotal when subtotal is absent; if both keys are missing,
        // optDouble without a default yields NaN.
        String price = money(line.optDouble("subtotal", line.optDouble("price_subtotal")));
        TextView priceView = UiKit.text(context, price, 14, UiKit.INK, true);
        priceView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        priceView.setSingleLine(true);
        // The spoken label for screen readers prefixes the formatted amount with "Precio".
        priceView.setContentDescription("Precio " + priceView.getText());
        LayoutParams priceParams = new LayoutParams(dp(112), dp(48));
        priceParams.setMarginStart(dp(16));
        addView(priceView, priceParams);

        // Clamps to at least 1, so a missing, zero or negative quantity is shown as 1.
        int quantity = Math.max(1, line.optInt("quantity", 1));
        // Stepper taps become unit deltas on the listener; the last flag is !printed, tied to the
        // same lock as the overflow button.
        QuantityStepperWidget stepper = new QuantityStepperWidget(context, quantity, productName, false, true, !printed,
                new QuantityStepperWidget.Listener() {
                    @Override public void onDecrease() { listener.onChange(-1); }
                    @Override public void onIncrease() { listener.onChange(1); }
                });
        LayoutParams stepperParams = new LayoutParams(dp(120), dp(48));
        stepperParams.setMarginStart(dp(14));
        addView(stepper, stepperParams);

        ImageView more = new ImageView(context);
        more.setImageResource(R.drawable.ic_lucide_ellipsis_vertical);
        more.setColorFilter(UiKit.MUTED);
        more.setPadding(dp(12), dp(12), dp(12), dp(12));
        more.setContentDescription(UiKit.t(context, com.velvatec.tablet.R.string.product_options_desc, productName));
        // Sent lines show the button at 45% opacity, and the click handler below is attached only
        // when the line is not printed, so their menu cannot open.
        more.setAlpha(printed ? 0.45f : 1f);
        LayoutParams moreParams = new LayoutParams(dp(48), dp(68));
        moreParams.setMarginStart(dp(8));
        addView(more, moreParams);
        if (!printed) more.setOnClickListener(v -> showMoreMenu(more, listener));
    }

    /**
     * The popup is focusable through its third constructor argument and gets a transparent
     * background drawable plus outside touch, so a tap elsewhere closes it. Its fixed 184 x 162 dp
     * fits three 48 dp rows plus 6 dp padding above and below (144 + 12 = 156). The offset -142 dp
     * puts its right edge 42 dp right of the anchor's left edge, inside the 48 dp button, and -72
     * dp lifts it over the row.
     */
    private void showMoreMenu(View anchor, Listener listener) {
        Context context = getContext();
        LinearLayout menu = new LinearLayout(context);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setPadding(dp(6), dp(6), dp(6), dp(6));
        menu.setBackground(UiKit.fill(context, UiKit.SURFACE, 14));
        PopupWindow popup = new PopupWindow(menu, dp(184), dp(162), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        popup.setElevation(dp(10));

        addMenuAction(menu, popup, UiKit.t(getContext(), com.velvatec.tablet.R.string.action_edit), R.drawable.ic_lucide_pencil, listener::onEdit, UiKit.INK);
        addMenuAction(menu, popup, UiKit.t(getContext(), com.velvatec.tablet.R.string.action_change_course), R.drawable.ic_lucide_utensils, listener::onChangeCourse, UiKit.INK);
        addMenuAction(menu, popup, UiKit.t(getContext(), com.velvatec.tablet.R.string.action_delete), R.drawable.ic_lucide_trash_2, listener::onDelete, UiKit.DANGER_TEXT);
        popup.showAsDropDown(anchor, -dp(142), -dp(72));
    }

    /**
     * Each row dismisses the popup before running its action, so the popup is already closed when
     * the listener reacts, even if it rebuilds this row.
     */
    private void addMenuAction(LinearLayout menu, PopupWindow popup, String label, int iconResId, Runnable action, int color) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), 0, dp(10), 0);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconResId);
        icon.setColorFilter(color);
        row.addView(icon, new LayoutParams(dp(17), dp(17)));
        TextView text = UiKit.text(getContext(), label, 12, color, true);
        LayoutParams textParams = new LayoutParams(0, dp(48), 1);
        textParams.setMarginStart(dp(10));
        row.addView(text, textParams);
        row.setOnClickListener(v -> { popup.dismiss(); action.run(); });
        row.setContentDescription(label);
        menu.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
    }

    /**
     * Always uses Spanish (Spain) formatting with a decimal comma and exactly two decimals,
     * whatever the device locale; 12.5 becomes "12,50 €".
     */
    private static String money(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("es", "ES"));
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(value) + " €";
    }

    /**
     * Converts dp to pixels through UiKit.dp with this view's context.
     */
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
