/*
 * Lays out a horizontal bar with a clock on the left, a flexible spacer, and four tinted icons on
 * the right. The first icon's tint comes from a static connection flag that other code sets
 * through setIotConnected.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.velvatec.tablet.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Status bar showing the time and connectivity icons. */
public final class StatusBarWidget extends LinearLayout {
    /**
     * Shared by every bar; volatile, so a write from another thread is visible to the next
     * constructor that reads it.
     */
    private static volatile boolean IOT_CONNECTED = false;

    /**
     * Only bars built after this call reflect the new value; existing bars keep the tint they got
     * at construction.
     */
    public static void setIotConnected(boolean connected) {
        IOT_CONNECTED = connected;
    }

    public StatusBarWidget(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(20), 0, dp(20), 0);
        setBackgroundColor(UiKit.ACTION);
        // The time is formatted once, when the bar is built, with hours that have no leading zero,
        // for example 9:05.
        TextView clock = UiKit.text(context, new SimpleDateFormat("H:mm", Locale.getDefault())
                .format(new Date()), 12, UiKit.ON_ACTION, false);
        addView(clock, new LayoutParams(dp(48), LayoutParams.MATCH_PARENT));
        Space spacer = new Space(context);
        // Zero width with weight 1 takes all the free space and pushes the icons to the right
        // edge.
        addView(spacer, new LayoutParams(0, 1, 1));
        addIcon(R.drawable.ic_lucide_chef_hat, 17,
                IOT_CONNECTED ? UiKit.SUCCESS : UiKit.DANGER);
        addIcon(R.drawable.ic_lucide_signal, 17, UiKit.ON_ACTION);
        addIcon(R.drawable.ic_lucide_wifi, 17, UiKit.ON_ACTION);
        addIcon(R.drawable.ic_lucide_battery_full, 21, UiKit.ON_ACTION);
    }

    /**
     * Adds a square icon of the given dp size and tint, with a 6dp gap before it.
     */
    private void addIcon(int resource, int size, int tint) {
        ImageView icon = new ImageView(getContext()); icon.setImageResource(resource); icon.setColorFilter(tint);
        LayoutParams params = new LayoutParams(dp(size), dp(size)); params.setMarginStart(dp(6)); addView(icon, params);
    }
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
