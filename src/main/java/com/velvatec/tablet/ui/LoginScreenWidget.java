/*
 * Builds the login screen. On screens at least 840 dp wide it splits horizontally into a brand
 * pane (image, glows, shading and promo text) and a form pane. Narrower screens show only the form
 * pane. Saved credentials prefill the user and password fields, and the login button sends the
 * trimmed username with the untrimmed password to the listener. A gear button in the form pane's
 * bottom-end corner calls onServerSettings.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatec.tablet.R;

public final class LoginScreenWidget extends MoviScaffold {
    public interface Listener {
        void onLogin(String username, String password);

        void onServerSettings();
    }

    public LoginScreenWidget(Activity activity, String savedUser, String savedPassword, Listener listener) {
        super(activity, null, false, activity::finish, false);
        content.setPadding(0, 0, 0, 0);
        content.setOrientation(LinearLayout.HORIZONTAL);

        FrameLayout brand = new FrameLayout(activity);
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.welcome_ad);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        brand.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        UiKit.addBrandGlow(brand, 0x4D3B82F6, 560, Gravity.TOP | Gravity.START, 0, 0);
        UiKit.addBrandGlow(brand, 0x33F97316, 460, Gravity.END | Gravity.BOTTOM, 0, 0);
        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0x180B0B10, 0x420B0B10, 0xD90B0B10}));
        brand.addView(shade, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(28), dp(24), dp(28), dp(24));
        copy.setBackground(UiKit.fill(activity, 0xD90B0B10, 20));
        TextView title = UiKit.text(activity, "Oduo Menu", 14, Color.WHITE, true);
        title.setLetterSpacing(.14f);
        UiKit.gradientText(title, UiKit.brandGradientOnDark());
        copy.addView(title);
        TextView promise = UiKit.text(activity, UiKit.t(activity, R.string.login_promise), 34, Color.WHITE, true);
        promise.setTypeface(UiKit.heading(activity), Typeface.BOLD);
        promise.setMaxLines(2);
        add(copy, promise, 12, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView caption = UiKit.text(activity, UiKit.t(activity, R.string.login_caption), 16, 0xB8FFFFFF, false);
        add(copy, caption, 12, LinearLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams copyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        copyParams.setMargins(dp(56), dp(56), dp(56), dp(56));
        brand.addView(copy, copyParams);
        // screenWidthDp is already in dp, so it is compared and used in the form width without
        // conversion.
        int screenWidth = activity.getResources().getConfiguration().screenWidthDp;
        boolean phone = screenWidth < 840;
        // Zero width with weights 801 and 565 splits the row about 59:41 between the brand and
        // form panes.
        if (!phone) content.addView(brand, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 801f));

        FrameLayout panel = new FrameLayout(activity);
        panel.setBackground(null);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        TextView welcome = UiKit.text(activity, UiKit.t(activity, R.string.login_welcome), 40, UiKit.INK, true);
        welcome.setTypeface(UiKit.heading(activity), Typeface.BOLD);
        form.addView(welcome);
        TextView hint = UiKit.text(activity, UiKit.t(activity, R.string.login_hint), 17, UiKit.MUTED, false);
        add(form, hint, 8, LinearLayout.LayoutParams.WRAP_CONTENT);
        MoviTextField user = new MoviTextField(activity, UiKit.t(activity, R.string.login_user_label),
            UiKit.t(activity, R.string.login_user_placeholder), false);
        user.input().setText(savedUser); add(form, user, 26, 78);
        MoviTextField password = new MoviTextField(activity, UiKit.t(activity, R.string.login_password_label),
            UiKit.t(activity, R.string.login_password_placeholder), true);
        password.input().setText(savedPassword); add(form, password, 18, 78);
        MoviButton login = new MoviButton(activity, UiKit.t(activity, R.string.login_button));
        login.setTextSize(17); login.setCornerRadius(dp(14)); add(form, login, 24, 58);
        // Form width is min(440, width − 64) dp, e.g. 1280 gives 440 and 400 gives 336, which
        // leaves 32 dp on each side.
        FrameLayout.LayoutParams formParams = new FrameLayout.LayoutParams(dp(Math.min(440, screenWidth - 64)), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        panel.addView(form, formParams);

        FrameLayout settings = new FrameLayout(activity);
        settings.setBackground(UiKit.outline(activity, UiKit.BACKGROUND, UiKit.OUTLINE, 1, 14));
        settings.setClickable(true);
        settings.setFocusable(true);
        settings.setContentDescription(UiKit.t(activity, R.string.settings_desc));
        UiKit.addNativeTouchFeedback(settings);
        ImageView icon = new ImageView(activity); icon.setImageResource(R.drawable.ic_lucide_settings);
        icon.setColorFilter(UiKit.MUTED); settings.addView(icon, new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        FrameLayout.LayoutParams settingsParams = new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.BOTTOM | Gravity.END);
        settingsParams.bottomMargin = dp(32); settingsParams.setMarginEnd(dp(32));
        panel.addView(settings, settingsParams);
        // The gear button only forwards to the listener and opens nothing itself.
        settings.setOnClickListener(ignored -> listener.onServerSettings());
        // When the brand pane is left out, the panel is the only child, so weight 1 gives it the
        // full width.
        content.addView(panel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, phone ? 1 : 565f));

        // Only the username is trimmed, and the password is sent exactly as typed.
        login.setOnClickListener(ignored -> listener.onLogin(
            user.input().getText().toString().trim(), password.input().getText().toString()));
    }

    /**
     * Heights below zero pass through unchanged as LayoutParams constants such as WRAP_CONTENT,
     * and the rest are treated as dp, e.g. add(form, user, 26, 78) gives a 78 dp row with a 26 dp
     * top margin.
     */
    private void add(LinearLayout parent, View view, int topDp, int heightDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightDp < 0 ? heightDp : dp(heightDp));
        params.topMargin = dp(topDp); parent.addView(view, params);
    }
    /**
     * Converts dp to pixels using this view's context.
     */
    private int dp(int value) { return UiKit.dp(getContext(), value); }
}
