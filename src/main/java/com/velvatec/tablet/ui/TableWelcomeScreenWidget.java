/*
 * Builds a full-screen welcome view for one table. A hero frame stacks an advertising image, two
 * brand glows and a darkening gradient, then lays a top bar and a bottom row of intro copy and a
 * call-to-action card over them. The copy is picked once, English or Spanish, from the current
 * locale's language. The advertising JSON decides whether the image is the bundled drawable or a
 * carousel of base64-encoded bitmaps that rotates on the main looper only while the image view is
 * attached. Tapping the wordmark runs open and tapping the button runs start.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatec.tablet.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TableWelcomeScreenWidget extends MoviScaffold {
    /**
     * Here table is only displayed, never checked. A null advertising object falls back to the
     * bundled image.
     */
    public TableWelcomeScreenWidget(Activity activity, int table, JSONObject advertising, Runnable open, Runnable start) {
        super(activity, null, false, open, false);
        content.setPadding(0, 0, 0, 0);
        // Any language other than English, including an unrecognised one, gets the Spanish copy.
        boolean en = "en".equalsIgnoreCase(L10n.language(L10n.current(activity)));

        FrameLayout hero = new FrameLayout(activity);
        hero.setBackgroundColor(0xff0b0b10);
        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The carousel is set up before the image joins any window, so the attach listener
        // registered inside sees the first attach and schedules the first rotation.
        setupCarousel(image, advertising);
        hero.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        UiKit.addBrandGlow(hero, 0x4d3b82f6, 560, Gravity.TOP | Gravity.START, 0, 0);
        UiKit.addBrandGlow(hero, 0x33f97316, 460, Gravity.BOTTOM | Gravity.END, 0, 0);
        // The shade is added after the image and glows, so it draws over them, darkest at the
        // bottom where the text sits.
        View shade = new View(activity); shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x1a0b0b10, 0x4d0b0b10, 0xef0b0b10}));
        hero.addView(shade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(18), 0, dp(18), 0); top.setBackground(UiKit.fill(activity, 0xa60b0b10, 18));
        TextView wordmark = UiKit.text(activity, "ODUO", 18, 0xffffffff, true); UiKit.gradientText(wordmark, UiKit.brandGradientOnDark()); wordmark.setContentDescription(UiKit.t(activity, R.string.oduo_return_tables_desc)); wordmark.setClickable(true); wordmark.setFocusable(true); UiKit.addNativeTouchFeedback(wordmark); wordmark.setOnClickListener(view -> open.run());
        top.addView(wordmark, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // The number is formatted with Locale.US and %02d after a fixed prefix, so table 7 shows
        // as 07 and 123 keeps all three digits.
        TextView tableBadge = UiKit.text(activity, "Mesa A" + String.format(Locale.US, "%02d", table), 14, 0xffffffff, true); tableBadge.setPadding(dp(12), 0, dp(12), 0); tableBadge.setBackground(UiKit.fill(activity, 0x1fffffff, 999));
        top.addView(tableBadge, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(36)));
        // The bar is pinned to the top of the hero at a fixed 64dp height, inset 40dp on each
        // side.
        FrameLayout.LayoutParams topLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(64), Gravity.TOP); topLp.setMargins(dp(40), dp(32), dp(40), 0); hero.addView(top, topLp);

        LinearLayout bottom = new LinearLayout(activity); bottom.setGravity(Gravity.BOTTOM);
        LinearLayout intro = new LinearLayout(activity); intro.setOrientation(LinearLayout.VERTICAL);
        TextView kicker = UiKit.text(activity, en ? "Chef's recommendation" : "Recomendado por nuestro chef", 11, 0xffffffff, true); kicker.setPadding(dp(10), 0, dp(10), 0); kicker.setBackground(UiKit.fill(activity, 0x26ffffff, 999));
        intro.addView(kicker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(28)));
        TextView h1 = UiKit.text(activity, en ? "A dining experience starts here" : "Una experiencia gastronómica, desde este momento", 42, 0xffffffff, true); h1.setMaxLines(3); LinearLayout.LayoutParams h1Lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); h1Lp.topMargin = dp(12); intro.addView(h1, h1Lp);
        TextView body = UiKit.text(activity, en ? "Enjoy seasonal ingredients and save your preferences. An experience designed for you." : "Saborea ingredientes de temporada y guarda tus preferencias. Una experiencia diseñada para ti.", 15, 0xccffffff, false); body.setMaxLines(2); LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); bodyLp.topMargin = dp(14); intro.addView(body, bodyLp);
        bottom.addView(intro, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout cta = new LinearLayout(activity); cta.setOrientation(LinearLayout.VERTICAL); cta.setPadding(dp(24), dp(24), dp(24), dp(24)); cta.setBackground(UiKit.fill(activity, 0xfff8fafc, 24));
        cta.addView(UiKit.text(activity, en ? "Welcome" : "Bienvenido", 22, 0xff0f172a, true));
        TextView ctaText = UiKit.text(activity, en ? "Your table is ready. Explore the full menu." : "Tu mesa está lista. Explora la carta completa.", 13, 0xff475569, false); LinearLayout.LayoutParams ctaLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); ctaLp.topMargin = dp(8); cta.addView(ctaText, ctaLp);
        MoviButton button = new MoviButton(activity, en ? "Start order" : "Empezar pedido"); LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54)); buttonLp.topMargin = dp(18); cta.addView(button, buttonLp); button.setOnClickListener(view -> start.run());
        // The card has a fixed 360dp width, and the intro column takes whatever width remains
        // through its weight of 1.
        LinearLayout.LayoutParams ctaContainerLp = new LinearLayout.LayoutParams(dp(360), LinearLayout.LayoutParams.WRAP_CONTENT); ctaContainerLp.setMarginStart(dp(50)); bottom.addView(cta, ctaContainerLp);
        FrameLayout.LayoutParams bottomLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM); bottomLp.setMargins(dp(74), 0, dp(74), dp(74)); hero.addView(bottom, bottomLp);
        // A zero height with weight 1 makes the hero fill the vertical space left in content.
        content.addView(hero, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }
    /**
     * Converts density-independent units to pixels for this view's context.
     */
    private int dp(int v) { return UiKit.dp(getContext(), v); }
    /**
     * Decodes the configured images, shows the first one and, with two or more, cycles through
     * them at a clamped interval. Any path without a usable bitmap leaves the bundled drawable
     * showing.
     */
    private void setupCarousel(ImageView image, JSONObject advertising) {
        JSONArray configuredImages = advertising == null ? null : advertising.optJSONArray("images");
        boolean enabled = advertising != null && advertising.optBoolean("enabled", false);
        // A disabled flag, a missing "enabled" key, a missing "images" array or an empty one all
        // fall back to the bundled image.
        if (!enabled || configuredImages == null || configuredImages.length() == 0) { image.setImageResource(R.drawable.welcome_ad); return; }
        ArrayList<Bitmap> configured = new ArrayList<>();
        for (int index = 0; index < configuredImages.length(); index += 1) {
            JSONObject entry = configuredImages.optJSONObject(index);
            if (entry == null) continue;
            String data = entry.optString("image_data", "");
            // Everything up to the first comma is dropped, so a data URI prefix such as
            // "data:image/png;base64," is removed, while a bare base64 string has no comma and is
            // decoded whole.
            int comma = data.indexOf(','); if (comma >= 0) data = data.substring(comma + 1);
            try {
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                // Entries that fail base64 decoding throw and are skipped, and bytes BitmapFactory
                // cannot read give null and are skipped too, so only usable bitmaps enter the
                // list.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); if (bitmap != null) configured.add(bitmap);
            } catch (Exception ignored) {}
        }
        // If every entry failed, the screen behaves as if no images were configured.
        if (configured.isEmpty()) { image.setImageResource(R.drawable.welcome_ad); return; }
        image.setImageBitmap(configured.get(0));
        if (configured.size() == 1) return;
        // The interval is clamped to 1–120 seconds with a default of 7. For example, 300 gives
        // 120000 ms and 0 gives 1000 ms. advertising cannot be null here because enabled was true.
        int delayMs = Math.max(1, Math.min(120, advertising.optInt("interval_seconds", 7))) * 1000;
        Handler handler = new Handler(Looper.getMainLooper());
        // Single-element arrays let the lambda update the index and refer to itself when it
        // reschedules.
        int[] current = {0};
        Runnable[] rotate = new Runnable[1];
        rotate[0] = () -> {
            // Once detached, the runnable stops without rescheduling, which ends the chain.
            if (!image.isAttachedToWindow()) return;
            // The index wraps around. With three images it goes 0, 1, 2, 0.
            current[0] = (current[0] + 1) % configured.size();
            // The image fades out over 180 ms, the bitmap is swapped, then it fades in over 260
            // ms. The swap reads current[0] when the fade-out ends.
            image.animate().alpha(0f).setDuration(180).withEndAction(() -> { image.setImageBitmap(configured.get(current[0])); image.animate().alpha(1f).setDuration(260).start(); }).start();
            handler.postDelayed(rotate[0], delayMs);
        };
        // Attaching starts the cycle after one full interval, and detaching drops any pending
        // rotation, so the cycle restarts whenever the view returns to a window.
        image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() { public void onViewAttachedToWindow(View v) { handler.postDelayed(rotate[0], delayMs); } public void onViewDetachedFromWindow(View v) { handler.removeCallbacks(rotate[0]); } });
    }
}
