/*
 * Stacks a bold label above a Material outlined text box whose text lives in an inner
 * TextInputEditText. The label text drives three choices: the start icon through iconFor, the
 * username autofill hint, and, together with the password flag, the input type and the show/hide
 * toggle. Callers read or listen to the text through input() and show validation messages with
 * setError.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.velvatec.tablet.R;

/** M3 text field with persistent label and Lucide affordance. */
public final class MoviTextField extends LinearLayout {
    private final TextInputLayout field;
    private final TextInputEditText input;

    public MoviTextField(Context context, String label, String placeholder, boolean password) {
        super(context);
        setOrientation(VERTICAL);
        TextView labelView = UiKit.text(context, label, 15, UiKit.INK, true);
        addView(labelView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(17)));

        field = new TextInputLayout(context, null, com.google.android.material.R.attr.textInputOutlinedStyle);
        // The layout's hint is off so the placeholder shows as the edit text's own hint, and the
        // persistent label above takes the place of a floating one.
        field.setHintEnabled(false);
        field.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        field.setBoxBackgroundColor(UiKit.CONTROL_SURFACE);
        // State lists use the first matching entry, so the focused color must come before the
        // empty catch-all set: focused boxes get PRIMARY, all others OUTLINE.
        field.setBoxStrokeColorStateList(new ColorStateList(
            new int[][]{new int[]{android.R.attr.state_focused}, new int[0]},
            new int[]{UiKit.PRIMARY, UiKit.OUTLINE}
        ));
        float radius = dp(12);
        field.setBoxCornerRadii(radius, radius, radius, radius);
        int icon = iconFor(label);
        if (icon != 0) {
            field.setStartIconDrawable(icon);
            field.setStartIconTintList(UiKit.colors(UiKit.MUTED));
        }
        input = new TextInputEditText(context);
        input.setHint(placeholder);
        input.setBackground(null);
        input.setHintTextColor(UiKit.MUTED);
        input.setTextColor(UiKit.INK);
        input.setTextSize(17);
        input.setTypeface(UiKit.body(context), Typeface.NORMAL);
        input.setSingleLine(true);
        // Keep the input exposed to accessibility services as a text-entry field.
        input.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (password) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // setAutofillHints exists only from API 26, hence the version checks here and below.
            if (android.os.Build.VERSION.SDK_INT >= 26) input.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            field.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        } else if (android.os.Build.VERSION.SDK_INT >= 26 && label.toLowerCase().contains("usuario")) {
            input.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
        }
        field.addView(input, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54));
        fieldParams.topMargin = dp(7);
        addView(field, fieldParams);
    }

    public TextInputEditText input() {
        return input;
    }

    public void setError(CharSequence error) {
        field.setError(error);
    }

    /**
     * Lowercases the label and checks keyword groups in order, so the first group to match wins:
     * "PIN del servidor" gets the lock icon, not the link. Returns 0 when nothing matches, which
     * the constructor treats as no icon.
     */
    private int iconFor(String label) {
        String value = label.toLowerCase();
        if (value.contains("contraseña") || value.contains("password") || value.contains("pin")) {
            return R.drawable.ic_lucide_lock_keyhole;
        }
        if (value.contains("url") || value.contains("servidor") || value.contains("server")) return R.drawable.ic_lucide_link;
        if (value.contains("usuario") || value.contains("user")) return R.drawable.ic_lucide_user;
        return 0;
    }

    private int dp(int value) {
        return UiKit.dp(getContext(), value);
    }
}
