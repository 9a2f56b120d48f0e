/*
 * Shows a centered panel holding a progress bar over a status label, for use while work is
 * running. update sets the label, switches the bar to indeterminate for negative percentages, and
 * otherwise clamps the value to 0–100 and animates to it.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.velvatec.tablet.R;

public final class LoadingScreenWidget extends MoviScaffold {
    private final TextView label;
    private final LinearProgressIndicator progress;

    public LoadingScreenWidget(Activity activity) {
        // Falls back to the localized default loading message.
        this(activity, UiKit.t(activity, R.string.loading_default));
    }

    public LoadingScreenWidget(Activity activity, String initialMessage) {
        // activity::finish is the Runnable handed to the scaffold.
        super(activity, null, false, activity::finish);
        content.setGravity(Gravity.CENTER);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(dp(28), dp(24), dp(28), dp(24));
        panel.setBackground(UiKit.fill(activity, UiKit.SURFACE, 16));
        progress = new LinearProgressIndicator(activity);
        progress.setMax(100);
        progress.setProgressCompat(0, false);
        progress.setTrackColor(UiKit.PRIMARY_SOFT);
        progress.setIndicatorColor(UiKit.ACTION);
        panel.addView(progress, new LinearLayout.LayoutParams(dp(320), dp(8)));
        label = UiKit.text(activity, initialMessage, 15, UiKit.INK, true);
        label.setGravity(Gravity.CENTER);
        // A polite live region makes screen readers announce each new phase text.
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(dp(360), dp(48));
        labelParams.topMargin = dp(12);
        panel.addView(label, labelParams);
        // 116 dp covers 24+24 padding, the 8 dp bar, 12 dp margin and the 48 dp label.
        content.addView(panel, new LinearLayout.LayoutParams(dp(416), dp(116)));
    }

    public void update(int progressPercent, String phase) {
        label.setText(phase);
        progress.setIndeterminate(progressPercent < 0);
        if (progressPercent >= 0) {
            // Out-of-range values are clamped, e.g. 150 shows as 100 and the bar animates there.
            progress.setProgressCompat(Math.max(0, Math.min(100, progressPercent)), true);
        }
        // The screen's content description mirrors the current phase.
        setContentDescription(phase);
    }

    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
