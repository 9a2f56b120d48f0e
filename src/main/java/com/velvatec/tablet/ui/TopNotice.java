/*
 * Shows a short-lived banner at the top of an activity's or a dialog's window, with at most one
 * per root: a new notice removes any view carrying the shared tag. Both show overloads move to the
 * UI thread first, the activity through runOnUiThread and the dialog by posting to its decor view,
 * before showInRoot builds the banner, slides it in and schedules its removal. Tone picks the
 * accent and background colours, the icon glyph and how long the banner stays.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatec.tablet.R;

public final class TopNotice {
    /**
     * The tag marks the banner so the next notice in the same root can find and replace it.
     */
    private static final int TAG = 0x4d4f5649; // MOVI
    private TopNotice() {}

    /**
     * A null or finishing activity makes this a silent no-op.
     */
    public static void show(Activity activity, String message, Tone tone) {
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> showInRoot((ViewGroup) activity.getWindow().getDecorView(), message, tone));
    }

    /**
     * A dialog without a window is ignored. Posting to the decor view queues the build on that
     * view's UI thread.
     */
    public static void show(Dialog dialog, String message, Tone tone) {
        if (dialog == null || dialog.getWindow() == null) return;
        View decor = dialog.getWindow().getDecorView();
        decor.post(() -> showInRoot((ViewGroup) decor, message, tone));
    }

    private static void showInRoot(ViewGroup root, String message, Tone tone) {
        Context c = root.getContext();
        // Any earlier banner in this root is removed at once, without its fade-out.
        View previous = root.findViewWithTag(TAG); if (previous != null) root.removeView(previous);
        int accent = accent(tone), soft = soft(tone);
        LinearLayout banner = new LinearLayout(c); banner.setTag(TAG); banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(c, 16), dp(c, 12), dp(c, 10), dp(c, 12));
        banner.setBackground(UiKit.outline(c, soft, accent, 1, 16)); banner.setElevation(dp(c, 10));
        // The polite live region lets accessibility services announce the message without
        // interrupting current speech.
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); banner.setContentDescription(message);
        TextView icon = UiKit.text(c, icon(tone), 16, accent, true); icon.setGravity(Gravity.CENTER);
        banner.addView(icon, new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24)));
        TextView text = UiKit.text(c, message, 15, UiKit.INK, false); text.setMaxLines(2);
        LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); textLp.setMarginStart(dp(c, 10));
        banner.addView(text, textLp);
        TextView close = UiKit.text(c, "×", 22, UiKit.MUTED, false); close.setGravity(Gravity.CENTER); close.setContentDescription(UiKit.t(c, R.string.notice_close_desc));
        banner.addView(close, new LinearLayout.LayoutParams(dp(c, 48), dp(c, 48)));
        close.setOnClickListener(v -> dismiss(root, banner));
        // The banner is 520dp wide and centred at the top, with 18dp above it and 16dp side
        // margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(c, 520), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = dp(c, 18); lp.leftMargin = dp(c, 16); lp.rightMargin = dp(c, 16); root.addView(banner, lp);
        // It starts transparent and 18dp higher, then slides down and fades in over 180 ms.
        banner.setAlpha(0f); banner.setTranslationY(-dp(c, 18));
        banner.animate().alpha(1f).translationY(0f).setDuration(180).start();
        // Errors stay for 6000 ms and every other tone for 3600 ms, unless the close button
        // dismisses the banner first.
        banner.postDelayed(() -> dismiss(root, banner), tone == Tone.ERROR ? 6000 : 3600);
    }

    /**
     * A banner that has already left its parent is ignored. The end action removes it only if it
     * still belongs to this root.
     */
    private static void dismiss(ViewGroup root, View banner) {
        if (banner.getParent() == null) return;
        banner.animate().alpha(0f).translationY(-dp(banner.getContext(), 12)).setDuration(150)
                .withEndAction(() -> { if (banner.getParent() == root) root.removeView(banner); }).start();
    }
    /**
     * INFO falls through to the primary colour.
     */
    private static int accent(Tone t) { switch (t) { case SUCCESS: return UiKit.SUCCESS_TEXT; case WARNING: return UiKit.WARNING_TEXT; case ERROR: return UiKit.DANGER_TEXT; default: return UiKit.PRIMARY; } }
    private static int soft(Tone t) { switch (t) { case SUCCESS: return UiKit.SUCCESS_SOFT; case WARNING: return UiKit.WARNING_SOFT; case ERROR: return UiKit.DANGER_SOFT; default: return UiKit.PRIMARY_SOFT; } }
    /**
     * WARNING and ERROR share the same glyph and differ only in colour.
     */
    private static String icon(Tone t) { switch (t) { case SUCCESS: return "✓"; case ERROR: case WARNING: return "!"; default: return "i"; } }
    private static int dp(Context c, int v) { return UiKit.dp(c, v); }
    public enum Tone { INFO, SUCCESS, WARNING, ERROR }
}
