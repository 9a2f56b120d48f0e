/*
 * Assembles a screen as a vertical column inside a FrameLayout: an optional rounded toolbar, a
 * hidden error banner, and a content column that callers fill, either wrapped in a ScrollView or
 * placed directly. The content area takes the remaining height through a zero-height weighted
 * child. A window-insets listener pads the whole column so nothing sits under system bars, cutouts
 * or the on-screen keyboard. Callers add views to content and show messages by setting text on
 * error and making it visible.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.velvatec.tablet.R;

/**
 * Page shell with an optional toolbar, an error banner that is announced to
 * accessibility services, and a content column that may scroll.
 */
public class MoviScaffold extends FrameLayout {
    public final MaterialToolbar toolbar;
    public final TextView error;
    public final LinearLayout content;

    public MoviScaffold(Activity activity, String title, boolean back, Runnable onBack) {
        this(activity, title, back, onBack, true);
    }

    /**
     * When back is true, onBack must be non-null because the navigation listener calls it without
     * a check. A null title leaves toolbar null, so callers must check it before use. The
     * constructor also recolors the activity's status and navigation bars.
     */
    public MoviScaffold(Activity activity, String title, boolean back, Runnable onBack, boolean scrollable) {
        super(activity);
        setBackgroundColor(UiKit.BACKGROUND);
        activity.getWindow().setStatusBarColor(UiKit.BACKGROUND);
        activity.getWindow().setNavigationBarColor(UiKit.BACKGROUND);

        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackground(UiKit.pageBackground());

        if (title != null) {
            FrameLayout barSlot = new FrameLayout(activity);
            int inset = dp(24);
            barSlot.setPadding(inset, inset, inset, 0);
            toolbar = new MaterialToolbar(activity);
            toolbar.setTitle(title);
            toolbar.setTitleTextAppearance(activity, com.google.android.material.R.style.TextAppearance_Material3_TitleLarge);
            toolbar.setTitleTextColor(UiKit.INK);
            toolbar.setBackground(UiKit.glass(activity, 12));
            // Clips the toolbar to the outline of the background returned by UiKit.glass so its
            // contents follow that shape.
            toolbar.setClipToOutline(true);
            toolbar.setElevation(dp(6));
            toolbar.setPadding(dp(8), 0, dp(12), 0);
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                // Platform heading semantics are only available from API 28.
                toolbar.setAccessibilityHeading(true);
            }
            if (back) {
                toolbar.setNavigationIcon(R.drawable.ic_lucide_arrow_left);
                toolbar.setNavigationIconTint(UiKit.INK);
                toolbar.setNavigationContentDescription("Volver");
                toolbar.setNavigationOnClickListener(v -> onBack.run());
            }
            barSlot.addView(toolbar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
            page.addView(barSlot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else toolbar = null;

        // Starts GONE so it takes no space; the assertive live region makes accessibility services
        // announce new text as soon as it changes.
        error = new TextView(activity);
        error.setTextSize(14);
        error.setTextColor(UiKit.DANGER_TEXT);
        error.setBackgroundColor(UiKit.DANGER_SOFT);
        error.setPadding(dp(16), dp(12), dp(16), dp(12));
        error.setVisibility(GONE);
        error.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
        page.addView(error);

        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(14), dp(24), dp(10));
        content.setClipToPadding(false);
        if (scrollable) {
            ScrollView scroll = new ScrollView(activity);
            // fillViewport stretches content to the viewport height when it is shorter, so short
            // screens still fill the available space.
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Height 0 with weight 1 gives the scroll area all the height left after the toolbar
            // slot and the error banner.
            page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        } else {
            // Screens with their own scrolling children skip the outer ScrollView.
            page.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        }
        addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        ViewCompat.setOnApplyWindowInsetsListener(page, (view, insets) -> {
            // The combined mask yields, for each side, the largest of the three inset kinds: with
            // a 48px navigation bar and a 300px keyboard open, the bottom padding becomes 300px
            // and lifts the content above the keyboard.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            // Returning the insets rather than consuming them lets dispatch continue to the page's
            // children.
            return insets;
        });
        // Asks for an inset pass so the listener runs and the padding gets set.
        ViewCompat.requestApplyInsets(page);
    }

    private int dp(int value) {
        return UiKit.dp(getContext(), value);
    }
}
