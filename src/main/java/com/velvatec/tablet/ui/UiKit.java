/*
 * Builds the tablet's look in code: a mutable palette of ARGB colors, plus helpers for drawables,
 * text views and a language picker dialog. setDarkMode swaps every palette field at once and
 * records the mode, and applyTheme calls it before it touches the activity window. The builders
 * read the palette when they run, so anything built before a mode switch keeps its old colors,
 * while pageBackground reads them on each draw. strokeWidth also depends on the recorded mode. t
 * resolves strings, preferring RemoteStrings over bundled resources when the remote and device
 * languages agree.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatec.tablet.R;
import com.velvatec.tablet.RemoteStrings;

public final class UiKit {
    /**
     * These starting values equal the light branch of setDarkMode, so code that reads the palette
     * before any mode switch sees the light set.
     */
    public static int PRIMARY = 0xFF2563EB;
    public static int ACTION = 0xFF2563EB;
    public static int ON_ACTION = 0xFFFFFFFF;
    public static int PRIMARY_SOFT = 0xFFE9EFFD;
    public static int BACKGROUND = 0xFFF8FAFC;
    public static int SURFACE = 0xFFFFFFFF;
    public static int CONTROL_SURFACE = 0xFFF1F5F9;
    public static int SURFACE_ALT = 0xFFE2E8F0;
    public static int INK = 0xFF0F172A;
    public static int MUTED = 0xFF475569;
    public static int OUTLINE = 0xFFE2E8F0;
    public static int SUCCESS = 0xFF00BB7F;
    public static int SUCCESS_TEXT = 0xFF047857;
    public static int SUCCESS_SOFT = 0xFFECFDF5;
    public static int WARNING = 0xFFF99C00;
    public static int WARNING_TEXT = 0xFFB75000;
    public static int WARNING_SOFT = 0xFFFFFBEB;
    public static int DANGER = 0xFFFB2C36;
    public static int DANGER_TEXT = 0xFFBF000F;
    public static int DANGER_SOFT = 0xFFFEF2F2;
    public static int DISABLED = 0xFF64748B;
    public static int ACCENT = 0xFFF97316;
    public static int ACCENT_ACTION = 0xFFC2410C;
    public static int ON_ACCENT = 0xFFFFFFFF;
    public static int ACCENT_SOFT = 0xFFFFF7ED;
    public static int ACCENT_TEXT = 0xFFC2410C;
    public static int RESERVED = 0xFF7F22FE;
    public static int GLASS = 0xD9FFFFFF;
    public static int GLASS_BORDER = 0xCCE2E8F0;
    public static int GLOW_PRIMARY = 0x4D2563EB;
    public static int GLOW_ACCENT = 0x33F97316;
    public static int SEGMENT_TRACK = 0xFFE2E8F0;
    public static int SEGMENT_ACTIVE = 0xFFFFFFFF;

    /**
     * Only setDarkMode writes this; strokeWidth and isDarkMode read it.
     */
    private static boolean darkMode;

    /**
     * Shared by brandFill and the one-argument gradientText; outside callers get copies from
     * brandGradient.
     */
    private static final int[] BRAND_GRADIENT =
            {0xFF2563EB, 0xFF3B82F6, 0xFFF97316};
    private static final int[] BRAND_GRADIENT_ON_DARK =
            {0xFF60A5FA, 0xFF3B82F6, 0xFFFB923C};

    private UiKit() {
    }

    /**
     * Both branches assign every field, so the result never depends on which mode was set before.
     * Palette values are read at build time, so existing views must be rebuilt or recolored to
     * pick up a change.
     */
    public static void setDarkMode(boolean dark) {
        darkMode = dark;
        if (dark) {
            PRIMARY = 0xFF3B82F6;
            ACTION = 0xFF2563EB;
            ON_ACTION = 0xFFFFFFFF;
            PRIMARY_SOFT = 0xFF1B2438;
            BACKGROUND = 0xFF0B0B10;
            SURFACE = 0xFF1C1C26;
            CONTROL_SURFACE = 0xFF262634;
            SURFACE_ALT = 0xFF2C3A50;
            INK = 0xFFF8FAFC;
            MUTED = 0xFF94A3B8;
            OUTLINE = 0xFF1E293B;
            SUCCESS = 0xFF00D294;
            SUCCESS_SOFT = 0xFF0A201A;
            SUCCESS_TEXT = 0xFF00D294;
            WARNING = 0xFFFCBB00;
            WARNING_TEXT = 0xFFFCBB00;
            WARNING_SOFT = 0xFF2B1F07;
            DANGER = 0xFFFF6568;
            DANGER_TEXT = 0xFFFF6568;
            DANGER_SOFT = 0xFF2C1113;
            DISABLED = 0xFF64748B;
            ACCENT = 0xFFF97316;
            ACCENT_ACTION = 0xFFF97316;
            ON_ACCENT = 0xFF0F172A;
            ACCENT_SOFT = 0xFF2A1A0D;
            ACCENT_TEXT = 0xFFF97316;
            RESERVED = 0xFFA685FF;
            GLASS = 0xD9121218;
            GLASS_BORDER = 0xCC1E293B;
            GLOW_PRIMARY = 0x143B82F6;
            GLOW_ACCENT = 0x10F97316;
            SEGMENT_TRACK = 0xFF1C1C26;
            SEGMENT_ACTIVE = 0xFF2C3A50;
        } else {
            PRIMARY = 0xFF2563EB;
            ACTION = 0xFF2563EB;
            ON_ACTION = 0xFFFFFFFF;
            PRIMARY_SOFT = 0xFFE9EFFD;
            BACKGROUND = 0xFFF8FAFC;
            SURFACE = 0xFFFFFFFF;
            CONTROL_SURFACE = 0xFFF1F5F9;
            SURFACE_ALT = 0xFFE2E8F0;
            INK = 0xFF0F172A;
            MUTED = 0xFF475569;
            OUTLINE = 0xFFE2E8F0;
            SUCCESS = 0xFF00BB7F;
            SUCCESS_SOFT = 0xFFECFDF5;
            SUCCESS_TEXT = 0xFF047857;
            WARNING = 0xFFF99C00;
            WARNING_SOFT = 0xFFFFFBEB;
            WARNING_TEXT = 0xFFB75000;
            DANGER = 0xFFFB2C36;
            DANGER_TEXT = 0xFFBF000F;
            DANGER_SOFT = 0xFFFEF2F2;
            DISABLED = 0xFF64748B;
            ACCENT = 0xFFF97316;
            ACCENT_ACTION = 0xFFC2410C;
            ON_ACCENT = 0xFFFFFFFF;
            ACCENT_SOFT = 0xFFFFF7ED;
            ACCENT_TEXT = 0xFFC2410C;
            RESERVED = 0xFF7F22FE;
            GLASS = 0xD9FFFFFF;
            GLASS_BORDER = 0xCCE2E8F0;
            GLOW_PRIMARY = 0x4D2563EB;
            GLOW_ACCENT = 0x33F97316;
            SEGMENT_TRACK = 0xFFE2E8F0;
            SEGMENT_ACTIVE = 0xFFFFFFFF;
        }
    }

    public static boolean isDarkMode() {
        return darkMode;
    }

    /**
     * The palette is switched first so the status and navigation bars get the new BACKGROUND. The
     * overlay style is applied with force true so its attributes replace those already in the
     * theme.
     */
    public static void applyTheme(Activity activity, boolean darkMode) {
        setDarkMode(darkMode);
        activity.getTheme().applyStyle(
                darkMode ? R.style.AppThemeDarkOverlay : R.style.AppThemeLightOverlay,
                true);
        activity.getWindow().setStatusBarColor(BACKGROUND);
        activity.getWindow().setNavigationBarColor(BACKGROUND);
    }

    /**
     * Scales by display density and rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5,
     * which Math.round turns into 5 px.
     */
    public static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Looks up the resource's entry name in RemoteStrings only when the remote language matches
     * the device language. Any exception in that lookup is swallowed, and a null or empty remote
     * value falls back to the bundled resource. Remote text with arguments is formatted for the
     * current locale; if formatting throws, for instance on a placeholder that does not fit the
     * arguments, the bundled resource is formatted instead.
     */
    public static String t(Context context, int resId, Object... args) {
        String value = null;
        try {
            String name = context.getResources().getResourceEntryName(resId);
            if (matchesDevice(context, RemoteStrings.language())) {
                value = RemoteStrings.get(name);
            }
        } catch (Exception ignored) {
        }
        if (value == null || value.isEmpty()) {
            return args == null || args.length == 0
                    ? context.getString(resId)
                    : context.getString(resId, args);
        }
        if (args == null || args.length == 0) {
            return value;
        }
        try {
            return String.format(L10n.locale(L10n.current(context)), value, args);
        } catch (Exception ignored) {
            return context.getString(resId, args);
        }
    }

    /**
     * A null or empty remote language never matches; otherwise the two results of L10n.language
     * are compared ignoring case.
     */
    private static boolean matchesDevice(Context context, String remote) {
        if (remote == null || remote.isEmpty()) {
            return false;
        }
        return L10n.language(remote).equalsIgnoreCase(L10n.language(L10n.current(context)));
    }

    public static GradientDrawable fill(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * The stroke width passes through strokeWidth, so in light mode the border is about half the
     * requested dp.
     */
    public static GradientDrawable outline(Context context, int fill, int stroke, int strokeDp,
                                           int radiusDp) {
        GradientDrawable drawable = fill(context, fill, radiusDp);
        drawable.setStroke(strokeWidth(context, strokeDp), stroke);
        return drawable;
    }

    /**
     * Returns a copy, so callers can change the array without altering the shared gradient.
     */
    public static int[] brandGradient() {
        return BRAND_GRADIENT.clone();
    }

    public static int[] brandGradientOnDark() {
        return BRAND_GRADIENT_ON_DARK.clone();
    }

    public static GradientDrawable brandFill(Context context, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, BRAND_GRADIENT);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    /**
     * The outer stop keeps the color's RGB with the alpha cleared, so the glow fades to
     * transparent in its own hue instead of toward black: 0x4D2563EB becomes 0x002563EB.
     */
    public static GradientDrawable glow(Context context, int color, int radiusDp) {
        int ends = color & 0x00FFFFFF;
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, ends});
        drawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        drawable.setGradientRadius(dp(context, radiusDp));
        drawable.setShape(GradientDrawable.OVAL);
        return drawable;
    }

    /**
     * The gradient radius is half the square's side, so the fade reaches the edge of the view;
     * integer division makes 75 dp give a 37 dp radius. The same horizontal and vertical margins
     * go on both opposite sides, so the offset applies whichever edge the gravity pins the view
     * to.
     */
    public static void addBrandGlow(FrameLayout stage, int color, int sizeDp, int gravity,
                                    int dxDp, int dyDp) {
        Context context = stage.getContext();
        View glow = new View(context);
        glow.setBackground(glow(context, color, sizeDp / 2));
        glow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                dp(context, sizeDp), dp(context, sizeDp), gravity);
        params.setMargins(dp(context, dxDp), dp(context, dyDp), dp(context, dxDp), dp(context, dyDp));
        stage.addView(glow, params);
    }

    public static void gradientText(TextView view) {
        gradientText(view, BRAND_GRADIENT);
    }

    /**
     * Each call registers a new listener that stays attached, so a second call on the same view
     * adds a second listener. The shader spans the view's width with evenly spaced stops; three
     * colors get positions 0, 0.5 and 1. CLAMP holds the end colors beyond the edges.
     */
    public static void gradientText(TextView view, final int[] colors) {
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            int width = v.getWidth();
            // Skips the rebuild when the view has no width yet or its size matches the size before
            // this layout. The first layout starts from zero bounds, so a view with a width gets
            // its shader then.
            if (width <= 0 || (width == (or - ol) && b - t == ob - ot)) {
                return;
            }
            float[] positions = new float[colors.length];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = i / (float) (colors.length - 1);
            }
            android.text.TextPaint paint = view.getPaint();
            paint.setShader(new android.graphics.LinearGradient(
                    0, 0, width, 0, colors, positions, android.graphics.Shader.TileMode.CLAMP));
            // The shader is set on the view's own paint, so a redraw is requested to show it.
            view.invalidate();
        });
    }

    /**
     * Reads GLASS and GLASS_BORDER at call time and uses a 1 dp base border, which strokeWidth
     * halves in light mode.
     */
    public static GradientDrawable glass(Context context, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(GLASS);
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setStroke(strokeWidth(context, 1), GLASS_BORDER);
        return drawable;
    }

    /**
     * The bar fills the slot's width inside 24 dp side gutters at a fixed height in dp. The slot's
     * own size is left to its parent.
     */
    public static FrameLayout floatBar(Context context, android.view.View bar, int heightDp) {
        android.widget.FrameLayout slot = new android.widget.FrameLayout(context);
        int gutter = dp(context, 24);
        slot.setPadding(gutter, 0, gutter, 0);
        slot.addView(bar, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, dp(context, heightDp)));
        return slot;
    }

    /**
     * The returned drawable reads BACKGROUND and both glow colors inside draw, so it follows
     * setDarkMode on its next redraw without being rebuilt.
     */
    public static Drawable pageBackground() {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void draw(Canvas canvas) {
                android.graphics.Rect b = getBounds();
                canvas.drawColor(BACKGROUND);
                // Both glows share a radius of 45% of the larger side. Bounds of 1000 by 800 give
                // a radius of 450, with centers at (240, 160) for the primary glow and (800, 704)
                // for the accent glow.
                float radius = Math.max(b.width(), b.height()) * 0.45f;

                // Each gradient fades from the glow color to the same RGB at zero alpha. drawRect
                // covers the whole bounds, so the glow blends over the base fill.
                paint.setShader(new android.graphics.RadialGradient(
                        b.left + b.width() * 0.24f, b.top + b.height() * 0.20f, radius,
                        GLOW_PRIMARY, GLOW_PRIMARY & 0x00FFFFFF,
                        android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(b, paint);

                paint.setShader(new android.graphics.RadialGradient(
                        b.left + b.width() * 0.80f, b.top + b.height() * 0.88f, radius,
                        GLOW_ACCENT, GLOW_ACCENT & 0x00FFFFFF,
                        android.graphics.Shader.TileMode.CLAMP));
                canvas.drawRect(b, paint);
                // Clearing the shader leaves the reused paint without a gradient between draws.
                paint.setShader(null);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            }

            // Reported as opaque because draw fills everything with drawColor before it lays the
            // translucent glows on top.
            @Override
            public int getOpacity() {
                return android.graphics.PixelFormat.OPAQUE;
            }
        };
    }

    /**
     * Dark mode uses the full dp width; light mode halves it and rounds, never going below 1 px.
     * At density 2, a 1 dp base gives 2 px in dark mode and 1 px in light mode. At density 1 it
     * gives 1 px in both, since 0.5 rounds up to 1.
     */
    public static int strokeWidth(Context context, int baseDp) {
        return darkMode ? dp(context, baseDp) : Math.max(1, Math.round(dp(context, baseDp) * 0.5f));
    }

    public static Typeface heading(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface body(Context context) {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface data(Context context) {
        return Typeface.create("monospace", Typeface.NORMAL);
    }

    /**
     * The one-argument setTextSize takes scaled-pixel units. strong selects bold through the style
     * argument of setTypeface rather than through a separate font.
     */
    public static TextView text(Context context, String value, float sizeSp, int color,
                                boolean strong) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTypeface(body(context), strong ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    /**
     * Replaces any existing background with a new rounded fill.
     */
    public static void tint(View view, int color, int radiusDp) {
        view.setBackground(fill(view.getContext(), color, radiusDp));
    }

    public static ColorStateList colors(int color) {
        return ColorStateList.valueOf(color);
    }

    /**
     * Receives the third element of the chosen language entry.
     */
    public interface LanguageSelection {
        void select(String code);
    }

    /**
     * Each entry is read as name, short code label and selection code at indexes 0, 1 and 2, so
     * every entry needs at least three elements. A null or empty array shows nothing. The row
     * whose code equals activeCode, ignoring case, is highlighted with a check mark; a null
     * activeCode highlights none.
     */
    public static void showLanguageDialog(Activity activity, String[][] languages,
                                          String activeCode, LanguageSelection selection) {
        if (languages == null || languages.length == 0) {
            return;
        }
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(fill(activity, SURFACE, 20));
        // Clipping to the rounded fill keeps the highlighted rows from drawing past the panel's
        // corners.
        panel.setClipToOutline(true);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(activity, 18), 0, dp(activity, 18), 0);
        FrameLayout tile = new FrameLayout(activity);
        tile.setBackground(fill(activity, PRIMARY_SOFT, 12));
        ImageView globe = new ImageView(activity);
        globe.setImageResource(R.drawable.ic_lucide_languages);
        globe.setColorFilter(PRIMARY);
        tile.addView(globe, new FrameLayout.LayoutParams(
                dp(activity, 21), dp(activity, 21), Gravity.CENTER));
        head.addView(tile, new LinearLayout.LayoutParams(
                dp(activity, 42), dp(activity, 42)));
        TextView title = text(activity, t(activity, R.string.language_desc),
                19f, INK, true);
        title.setTypeface(heading(activity), Typeface.BOLD);
        // A zero width with weight 1 lets the title take all the space left between the icon tile
        // and the close button.
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titleLp.setMarginStart(dp(activity, 8));
        head.addView(title, titleLp);
        TextView close = text(activity, "\u2715", 18f, MUTED, false);
        close.setGravity(Gravity.CENTER);
        head.addView(close, new LinearLayout.LayoutParams(
                dp(activity, 36), dp(activity, 36)));
        // The close glyph only dismisses the dialog; it never calls selection.
        close.setOnClickListener(v -> dialog.dismiss());
        panel.addView(head, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 64)));

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(activity, 10), 0, dp(activity, 10), dp(activity, 8));

        for (final String[] entry : languages) {
            final boolean active = entry[2].equalsIgnoreCase(activeCode);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
            // Only the active row gets a background; the other rows rely on the touch foreground
            // for feedback.
            row.setBackground(active ? fill(activity, PRIMARY_SOFT, 12) : null);

            TextView name = text(activity, entry[0], 15f,
                    active ? PRIMARY : INK, active);
            LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            row.addView(name, nameLp);

            if (active) {
                ImageView check = new ImageView(activity);
                check.setImageResource(R.drawable.ic_lucide_check);
                check.setColorFilter(PRIMARY);
                row.addView(check, new LinearLayout.LayoutParams(
                        dp(activity, 18), dp(activity, 18)));
            } else {
                // Inactive rows show the short code from index 1 as a small badge in place of the
                // check mark.
                TextView code = text(activity, entry[1], 10f, MUTED, true);
                code.setGravity(Gravity.CENTER);
                code.setBackground(fill(activity, BACKGROUND, 8));
                row.addView(code, new LinearLayout.LayoutParams(
                        dp(activity, 32), dp(activity, 24)));
            }

            row.setClickable(true);
            row.setFocusable(true);
            row.setContentDescription(entry[0]);
            addNativeTouchFeedback(row);
            // Dismisses before calling back, so the dialog is already closing when the caller
            // reacts to the choice.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                selection.select(entry[2]);
            });
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48));
            rowLp.bottomMargin = dp(activity, 4);
            list.addView(row, rowLp);
        }
        panel.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(panel);
        OpenDialog.track(dialog);
        dialog.show();

        // Window attributes are set after show. The transparent background lets the panel's
        // rounded corners show; the width is a fixed 380 dp, the height wraps the content, and the
        // screen behind is dimmed by 0.55.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = dp(activity, 380);
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.55f;
            window.setAttributes(lp);
        }
    }

    /**
     * Puts the theme's selectableItemBackground on the foreground, so the existing background
     * stays in place beneath the feedback. Nothing is set when the attribute does not resolve to a
     * resource. A GradientDrawable background also turns on outline clipping, which cuts the
     * feedback to its rounded corners.
     */
    public static void addNativeTouchFeedback(View view) {
        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, value, true)
                && value.resourceId != 0) {
            view.setForeground(view.getContext().getDrawable(value.resourceId));
        }
        if (view.getBackground() instanceof GradientDrawable) {
            view.setClipToOutline(true);
        }
    }
}
