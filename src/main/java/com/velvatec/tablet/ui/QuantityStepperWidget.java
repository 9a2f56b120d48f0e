/*
 * Draws an add and remove control for a quantity and reports taps through Listener without
 * changing its own count; the owner calls setQuantity with the new value, and every change
 * rebuilds all children through render. At zero with standaloneAtZero set, only a round add button
 * shows. Otherwise a pill holds a decrease target, the number and an increase target, and the
 * decrease becomes a trash icon at one when trashAtOne is set. useLargeSize and setControlEnabled
 * also re-render, because sizes and click handlers are fixed when the views are built.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatec.tablet.R;

public final class QuantityStepperWidget extends FrameLayout {
    public interface Listener { void onDecrease(); void onIncrease(); }

    private final Listener listener;
    private final String label;
    private final boolean standaloneAtZero;
    private final boolean trashAtOne;
    /**
     * Set only through useLargeSize, so the constructor always renders the small size first.
     */
    private boolean large;
    private boolean enabled;
    private int quantity;

    public QuantityStepperWidget(Context context, int quantity, String label, boolean standaloneAtZero,
            boolean trashAtOne, boolean enabled, Listener listener) {
        super(context);
        // A null label becomes empty so the spoken descriptions never contain the word null.
        this.label = label == null ? "" : label;
        this.standaloneAtZero = standaloneAtZero;
        this.trashAtOne = trashAtOne;
        this.enabled = enabled;
        this.listener = listener;
        // Runs last because render reads every field assigned above.
        setQuantity(quantity);
    }

    public QuantityStepperWidget useLargeSize() { large = true; render(); return this; }
    /**
     * Negative values are clamped to 0, so -2 renders the zero state.
     */
    public void setQuantity(int value) { quantity = Math.max(0, value); render(); }
    public int getQuantity() { return quantity; }
    public void setControlEnabled(boolean value) { enabled = value; render(); }

    private void render() {
        removeAllViews();
        Context context = getContext();
        // With standaloneAtZero false, zero falls through to the full control showing 0 with a
        // minus.
        if (quantity == 0 && standaloneAtZero) {
            FrameLayout increase = target(context, increaseDescription(), () -> { if (listener != null) listener.onIncrease(); });
            TextView glyph = UiKit.text(context, "+", 19, UiKit.ON_ACTION, true);
            glyph.setGravity(Gravity.CENTER);
            glyph.setBackground(UiKit.fill(context, UiKit.ACTION, 999));
            glyph.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A 40 dp circle inside a 48 dp tap target, pinned to the end so it lines up with the
            // right edge of the full control.
            increase.addView(glyph, frame(dp(40), dp(40), Gravity.CENTER));
            addView(increase, frame(dp(48), dp(48), Gravity.CENTER_VERTICAL | Gravity.END));
            applyEnabledState();
            return;
        }

        FrameLayout container = new FrameLayout(context);
        container.setBackground(UiKit.fill(context, UiKit.PRIMARY_SOFT, 999));
        container.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // In small size the visible pill is 40 dp tall while the action row is 48 dp, so the tap
        // targets extend above and below it.
        addView(container, frame(dp(large ? 200 : 120), dp(large ? 64 : 40), Gravity.CENTER));

        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.CENTER);
        // At one with trashAtOne, the same decrease callback fires but is announced as removal,
        // since the next step takes the count to zero.
        FrameLayout decrease = target(context, quantity == 1 && trashAtOne ? removeDescription() : decreaseDescription(), () -> {
            if (listener != null) listener.onDecrease();
        });
        if (quantity == 1 && trashAtOne) {
            ImageView trash = new ImageView(context);
            trash.setImageResource(R.drawable.ic_lucide_trash_2);
            trash.setColorFilter(UiKit.DANGER);
            trash.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            decrease.addView(trash, frame(dp(17), dp(17), Gravity.CENTER));
        } else {
            TextView minus = UiKit.text(context, "−", large ? 28 : 17, UiKit.PRIMARY, true);
            minus.setGravity(Gravity.CENTER);
            minus.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            decrease.addView(minus, frame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        // The widths add up to the container width: 48+24+48=120 in small size and 72+56+72=200 in
        // large.
        actions.addView(decrease, new LinearLayout.LayoutParams(dp(large ? 72 : 48), dp(large ? 64 : 48)));

        TextView number = UiKit.text(context, String.valueOf(quantity), large ? 22 : 13, UiKit.INK, true);
        number.setGravity(Gravity.CENTER);
        number.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        actions.addView(number, new LinearLayout.LayoutParams(dp(large ? 56 : 24), dp(large ? 64 : 48)));

        FrameLayout increase = target(context, increaseDescription(), () -> { if (listener != null) listener.onIncrease(); });
        TextView plus = UiKit.text(context, "+", large ? 28 : 17, UiKit.PRIMARY, true);
        plus.setGravity(Gravity.CENTER);
        plus.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        increase.addView(plus, frame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        actions.addView(increase, new LinearLayout.LayoutParams(dp(large ? 72 : 48), dp(large ? 64 : 48)));

        addView(actions, frame(dp(large ? 200 : 120), dp(large ? 64 : 48), Gravity.CENTER));
        applyEnabledState();
    }

    /**
     * Clickability and the listener are fixed from enabled at build time, and a disabled target
     * gets no listener, which is why setControlEnabled re-renders.
     */
    private FrameLayout target(Context context, String description, Runnable action) {
        FrameLayout target = new FrameLayout(context);
        target.setContentDescription(description);
        target.setClickable(enabled);
        target.setFocusable(enabled);
        target.setOnClickListener(enabled ? (v -> action.run()) : null);
        return target;
    }
    /**
     * A disabled control is only dimmed here to 45% opacity; its targets were already made inert
     * in target.
     */
    private void applyEnabledState() { setAlpha(enabled ? 1f : 0.45f); }
    private String increaseDescription() { return "Añadir " + label; }
    private String decreaseDescription() { return "Reducir " + label; }
    private String removeDescription() { return "Eliminar " + label; }
    private int dp(int value) { return UiKit.dp(getContext(), value); }
    private static FrameLayout.LayoutParams frame(int width, int height, int gravity) { return new FrameLayout.LayoutParams(width, height, gravity); }
}
