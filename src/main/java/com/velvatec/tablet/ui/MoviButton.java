/*
 * Builds a styled MaterialButton from a single label string: the constructor applies the filled
 * action look, then uses the label to pick an accessibility description and, through
 * configureIcon, an icon. Labels that map to an icon-only action lose their visible text and are
 * restyled through asIconAction, so their spoken name comes only from descriptionFor. The two
 * switches therefore have to list the same icon-only labels. The as* methods recolor fill, text,
 * icon and stroke after construction and return this for chaining; whichever runs last wins,
 * including over the icon-only styling set in the constructor.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.graphics.Typeface;

import com.google.android.material.button.MaterialButton;
import com.velvatec.tablet.R;

/**
 * Native tablet action using M3 buttons, Lucide icons, and explicit
 * accessibility metadata.
 */
public class MoviButton extends MaterialButton {
    /**
     * label must not be null: setText accepts null, but the string switches in descriptionFor and
     * configureIcon throw NullPointerException on it.
     */
    public MoviButton(Context context, String label) {
        super(context, null, com.google.android.material.R.attr.materialButtonStyle);
        setText(label);
        setAllCaps(false);
        setTextSize(17);
        setTypeface(UiKit.body(context), Typeface.BOLD);
        setTypeface(getTypeface(), Typeface.BOLD);
        setCornerRadius(dp(12));
        setInsetTop(0);
        setInsetBottom(0);
        setMinHeight(dp(48));
        setMinimumWidth(dp(48));
        setBackgroundTintList(UiKit.colors(UiKit.ACTION));
        setTextColor(UiKit.ON_ACTION);
        setIconTint(UiKit.colors(UiKit.ON_ACTION));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Set before configureIcon so icon-only buttons, whose text is cleared there, still expose
        // a name; labels with no entry keep their visible text as the spoken name.
        String description = descriptionFor(label);
        if (description != null) setContentDescription(description);
        configureIcon(label);
    }

    public MoviButton asSecondary() {
        setBackgroundTintList(UiKit.colors(UiKit.PRIMARY_SOFT));
        setTextColor(UiKit.PRIMARY);
        setIconTint(UiKit.colors(UiKit.PRIMARY));
        setStrokeColor(UiKit.colors(UiKit.PRIMARY));
        setStrokeWidth(0);
        return this;
    }

    public MoviButton asOutlined() {
        setBackgroundTintList(UiKit.colors(UiKit.CONTROL_SURFACE));
        setTextColor(UiKit.PRIMARY);
        setIconTint(UiKit.colors(UiKit.PRIMARY));
        setStrokeColor(UiKit.colors(UiKit.PRIMARY));
        setStrokeWidth(UiKit.strokeWidth(getContext(), 1));
        return this;
    }

    public MoviButton asAccent() {
        setBackgroundTintList(UiKit.colors(UiKit.ACCENT_ACTION));
        setTextColor(UiKit.ON_ACCENT);
        setIconTint(UiKit.colors(UiKit.ON_ACCENT));
        setStrokeWidth(0);
        return this;
    }

    public MoviButton asAccentOutlined() {
        setBackgroundTintList(UiKit.colors(UiKit.ACCENT_SOFT));
        setTextColor(UiKit.ACCENT_TEXT);
        setIconTint(UiKit.colors(UiKit.ACCENT_TEXT));
        setStrokeColor(UiKit.colors(UiKit.ACCENT_TEXT));
        setStrokeWidth(UiKit.strokeWidth(getContext(), 1));
        return this;
    }

    /**
     * Builds on asSecondary, then drops the padding so the icon alone occupies the 48dp minimum
     * box; the corner radius repeats the 12dp used in the constructor.
     */
    public MoviButton asIconAction() {
        asSecondary();
        setCornerRadius(dp(12));
        setPadding(0, 0, 0, 0);
        return this;
    }

    private int dp(int value) {
        return UiKit.dp(getContext(), value);
    }

    /**
     * Returns the description for known symbol or alternative labels and null otherwise. The minus
     * and plus entries have no case in configureIcon, so those buttons keep their visible glyph
     * and only gain a description.
     */
    private static String descriptionFor(String label) {
        switch (label) {
            case "⌑":
            case "打印":
                return "Imprimir";
            case "⇄":
                return "Cambiar mesa";
            case "%":
                return "Aplicar descuento";
            case "▦":
                return "Volver al plano de mesas";
            case "⌕":
                return "Buscar productos";
            case "▤":
            case "订单备注":
                return "Nota del pedido";
            case "≣":
            case "厨房备注":
                return "Nota de cocina";
            case "⇥":
            case "移动菜品":
                return "Mover platos";
            case "−":
                return "Reducir cantidad";
            case "+":
                return "Aumentar cantidad";
            default:
                return null;
        }
    }

    /**
     * Exact matches on symbol labels set iconOnly, exact matches on full-text actions keep their
     * text, and the default branch matches by prefix, so a label such as "Abrir pedido 12" gets
     * the shopping cart icon with its text intact.
     */
    private void configureIcon(String label) {
        int icon = 0;
        boolean iconOnly = false;
        switch (label) {
            case "⌑":
            case "打印":
                icon = R.drawable.ic_lucide_printer; iconOnly = true; break;
            case "⇄":
                icon = R.drawable.ic_lucide_arrow_left_right; iconOnly = true; break;
            case "%":
                icon = R.drawable.ic_lucide_percent; iconOnly = true; break;
            case "▦":
                icon = R.drawable.ic_lucide_layout_grid; iconOnly = true; break;
            case "⌕":
                icon = R.drawable.ic_lucide_search; iconOnly = true; break;
            case "▤":
            case "订单备注":
                icon = R.drawable.ic_lucide_notebook_pen; iconOnly = true; break;
            case "≣":
            case "厨房备注":
                icon = R.drawable.ic_lucide_chef_hat; iconOnly = true; break;
            case "⇥":
            case "移动菜品":
                icon = R.drawable.ic_lucide_split; iconOnly = true; break;
            case "Iniciar sesión":
                icon = R.drawable.ic_lucide_log_in; break;
            case "Configurar servidor":
                icon = R.drawable.ic_lucide_settings; break;
            case "Guardar y comprobar":
                icon = R.drawable.ic_lucide_save; break;
            case "Imprimir pre-cuenta":
                icon = R.drawable.ic_lucide_printer; break;
            default:
                if (label.startsWith("Abrir pedido")) icon = R.drawable.ic_lucide_shopping_cart;
                else if (label.startsWith("Enviar a cocina") || label.startsWith("Fire Curso")) icon = R.drawable.ic_lucide_send;
        }
        // Zero means no case matched; the button stays a plain text button with the constructor's
        // styling.
        if (icon == 0) return;
        setIconResource(icon);
        setIconGravity(ICON_GRAVITY_TEXT_START);
        // No gap is needed when the text is about to be cleared; text buttons get 8dp between icon
        // and label.
        setIconPadding(dp(iconOnly ? 0 : 8));
        if (iconOnly) {
            setText("");
            asIconAction();
        }
    }
}
