/*
 * Builds a product card for the tablet ordering screen from a product JSON object. The card has a
 * photo area that opens details, up to three tag pills, a rating badge, the name, a plain-text
 * description, allergen icons, a euro price and a quantity stepper. The constructor's setQuantity
 * call lays out the whole card; later calls find quantityHost set and only replace the stepper and
 * refresh the spoken description. The quantity lives in the view tag, and setActions supplies the
 * add, remove and details callbacks, which are read when tapped. The owner must call setQuantity
 * after an add or remove, because the stepper never changes its own number.
 */
package com.velvatec.tablet.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvatec.tablet.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductWidget extends FrameLayout {
    /**
     * Photo side length in dp; the hero strip is this tall, and the name sits at a 163 dp top
     * margin just below it.
     */
    static final int PHOTO = 150;
    static final int CARD_HEIGHT = 308;
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    private static final Map<String, Bitmap> CACHE = new ConcurrentHashMap<>();

    private final JSONObject product;
    private Runnable onAdd;
    private Runnable onRemove;
    private Runnable onDetails;
    private FrameLayout detailsTarget;
    private FrameLayout quantityHost;

    public ProductWidget(Context context, JSONObject product, int quantity, int categoryAccent) { super(context); this.product = product; setQuantity(quantity); }
    /**
     * Stores the callbacks, rebinds the photo area now that onDetails may be set, and re-renders
     * the stepper with the quantity already stored in the tag.
     */
    public void setActions(Runnable add, Runnable remove, Runnable details) { onAdd = add; onRemove = remove; onDetails = details; bindDetailsAction(); setQuantity(currentQuantity()); }
    // The current quantity is kept in the view tag.
    private int currentQuantity() { Object tag = getTag(); return tag instanceof Integer ? (Integer) tag : 0; }

    public void setQuantity(int quantity) {
        Context c = getContext(); setTag(quantity);
        // Once the card exists, only the stepper and the content description change, so the photo
        // load and the rest of the layout are not redone on each quantity change.
        if (quantityHost != null) { renderQuantityControl(quantity); updateAccessibility(quantity); return; }
        removeAllViews();
        // Rounded outline card whose border switches to SURFACE_ALT in dark mode. Clipping to the
        // outline keeps the photo inside the rounded corners. The card itself is not clickable, so
        // taps go to the photo area or the stepper.
        setBackground(UiKit.outline(c, UiKit.SURFACE, UiKit.isDarkMode() ? UiKit.SURFACE_ALT : UiKit.OUTLINE, 1, 14)); setClipToOutline(true); setElevation(0f); setTranslationZ(0f); setClickable(false); setFocusable(false);
        // The hero frame becomes the details tap target; the photo is a PHOTO-sized square
        // centered in a full-width strip of the same height.
        FrameLayout hero = new FrameLayout(c); detailsTarget = hero; ImageView image = new ImageView(c); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setPadding(dp(6), dp(6), dp(6), dp(6)); hero.addView(image, new LayoutParams(dp(PHOTO), dp(PHOTO), Gravity.CENTER)); ProductImageLoader.load(image, product);
        bindDetailsAction(); addView(hero, frame(LayoutParams.MATCH_PARENT, dp(PHOTO), Gravity.TOP | Gravity.START, 0, 0, 0, 0));
        // Shows at most three tag pills at the top left over the photo, with a 5 dp gap before
        // each pill after the first; extra tags still reach the content description.
        List<String> tags = tagNames(); if (!tags.isEmpty()) { LinearLayout tagRow = new LinearLayout(c); tagRow.setGravity(Gravity.CENTER_VERTICAL); int n = Math.min(3, tags.size()); for (int i = 0; i < n; i++) { TextView tag = UiKit.text(c, tags.get(i), 11, UiKit.ON_ACTION, true); tag.setGravity(Gravity.CENTER); tag.setPadding(dp(9), 0, dp(9), 0); tag.setBackground(UiKit.fill(c, UiKit.ACTION, 999)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(24)); if (i > 0) p.setMarginStart(dp(5)); tagRow.addView(tag, p); } addView(tagRow, frame(LayoutParams.WRAP_CONTENT, dp(24), Gravity.TOP | Gravity.START, dp(10), dp(10), 0, 0)); }
        // Reads rating, falling back to rating_avg and then 0. The badge appears only above zero,
        // formatted to one decimal with a dot, so 4.66 shows as 4.7.
        double rating = product.optDouble("rating", product.optDouble("rating_avg", 0.0)); if (rating > 0) { TextView ratingBadge = UiKit.text(c, String.format(Locale.US, "%.1f", rating), 10, 0xFFFFFFFF, true); ratingBadge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lucide_star, 0, 0, 0); ratingBadge.setCompoundDrawablePadding(dp(8)); ratingBadge.setGravity(Gravity.CENTER); ratingBadge.setPadding(dp(7), 0, dp(7), 0); ratingBadge.setBackground(UiKit.fill(c, 0xCC0F172A, 999)); addView(ratingBadge, frame(LayoutParams.WRAP_CONTENT, dp(24), Gravity.TOP | Gravity.END, 0, dp(10), dp(10), 0)); }
        TextView name = UiKit.text(c, product.optString("name"), 14, UiKit.INK, true); name.setTypeface(UiKit.body(c), Typeface.BOLD); name.setMaxLines(1); addView(name, frame(LayoutParams.MATCH_PARENT, dp(20), Gravity.TOP | Gravity.START, dp(14), dp(163), dp(64), 0));
        // Takes the first non-blank description among the sale, general and POS fields, or an
        // empty string if none has one.
        String description = first("description_sale", "description", "pos_description");
        TextView desc = UiKit.text(c, stripMarkup(description), 12, UiKit.MUTED, false); desc.setGravity(Gravity.TOP); desc.setMaxLines(2); addView(desc, frame(LayoutParams.MATCH_PARENT, dp(28), Gravity.TOP | Gravity.START, dp(14), dp(188), dp(14), 0));
        // Shows up to three allergen icons, each falling back to a warning triangle when
        // AllergenIcons returns 0. The icons are hidden from accessibility, and the row instead
        // announces every allergen name, not just the three shown.
        List<String> allergens = allergenNames(); if (!allergens.isEmpty()) { LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(8), 0, dp(9), 0); row.setBackground(UiKit.fill(c, UiKit.WARNING_SOFT, 9)); int n = Math.min(3, allergens.size()); for (int i = 0; i < n; i++) { String allergen = allergens.get(i); int icon = AllergenIcons.drawableFor(allergen); ImageView item = new ImageView(c); item.setImageResource(icon != 0 ? icon : R.drawable.ic_lucide_triangle_alert); item.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(16), dp(16)); if (row.getChildCount() > 0) p.setMarginStart(dp(5)); row.addView(item, p); } row.setContentDescription(UiKit.t(c, R.string.product_allergens_content_desc, TextUtils.join(", ", allergens))); addView(row, frame(LayoutParams.WRAP_CONTENT, dp(24), Gravity.TOP | Gravity.START, dp(14), dp(216), dp(14), 0)); }
        TextView price = UiKit.text(c, money(product.optDouble("price")), 15, UiKit.PRIMARY, true); price.setTypeface(UiKit.body(c), Typeface.BOLD); addView(price, frame(LayoutParams.WRAP_CONTENT, dp(31), Gravity.BOTTOM | Gravity.START, dp(14), 0, 0, dp(11)));
        // The presence of this host marks the card as built; setQuantity checks it to skip the
        // full rebuild.
        quantityHost = new FrameLayout(c);
        addView(quantityHost, frame(dp(120), dp(48), Gravity.BOTTOM | Gravity.END, 0, 0, dp(14), dp(8)));
        renderQuantityControl(quantity); updateAccessibility(quantity);
    }
    private void renderQuantityControl(int quantity) {
        quantityHost.removeAllViews();
        // A fresh stepper is made each time, with the zero-state add button and trash-at-one
        // turned on. Its listener reads onAdd and onRemove at tap time, so callbacks set later by
        // setActions still apply.
        QuantityStepperWidget stepper = new QuantityStepperWidget(getContext(), quantity, product.optString("name"), true, true, true, new QuantityStepperWidget.Listener() {
            @Override public void onIncrease() { if (onAdd != null) onAdd.run(); }
            @Override public void onDecrease() { if (onRemove != null) onRemove.run(); }
        });
        quantityHost.addView(stepper, new FrameLayout.LayoutParams(dp(120), dp(48), Gravity.CENTER));
    }
    /**
     * Does nothing until the hero exists. The photo area is clickable and focusable only when a
     * details callback is set, and a null callback clears the click listener.
     */
    private void bindDetailsAction() {
        if (detailsTarget == null) return;
        detailsTarget.setClickable(onDetails != null); detailsTarget.setFocusable(onDetails != null); detailsTarget.setContentDescription("Ver detalles de " + product.optString("name"));
        UiKit.addNativeTouchFeedback(detailsTarget); detailsTarget.setOnClickListener(onDetails == null ? null : v -> onDetails.run());
    }
    /**
     * Builds the card's spoken label as name, price and quantity, then adds tag and allergen
     * sentences when present; with neither, it reads like "Café, 1,50 €, 2".
     */
    private void updateAccessibility(int quantity) { Context c = getContext(); List<String> tags = tagNames(); List<String> allergens = allergenNames(); StringBuilder built = new StringBuilder(product.optString("name")).append(", ").append(money(product.optDouble("price"))).append(", ").append(quantity); if (!tags.isEmpty()) built.append(". ").append(UiKit.t(c, R.string.product_tags_content_desc, TextUtils.join(", ", tags))); if (!allergens.isEmpty()) built.append(". ").append(UiKit.t(c, R.string.product_allergens_content_desc, TextUtils.join(", ", allergens))); setContentDescription(built.toString()); }
    private int dp(int v) { return UiKit.dp(getContext(), v); }
    /**
     * Frame params with explicit left, top, right and bottom pixel margins, so callers pass values
     * that have already gone through dp().
     */
    private LayoutParams frame(int w, int h, int g, int l, int t, int r, int b) { LayoutParams p = new LayoutParams(w, h, g); p.leftMargin = l; p.topMargin = t; p.rightMargin = r; p.bottomMargin = b; return p; }
    /**
     * Returns the first key whose trimmed value is not empty and not the strings "null" or
     * "false", which is how optString renders JSON null and false. Returns an empty string when no
     * key qualifies.
     */
    private String first(String... keys) { for (String key : keys) { String value = product.optString(key, "").trim(); if (!value.isEmpty() && !"null".equalsIgnoreCase(value) && !"false".equalsIgnoreCase(value)) return value; } return ""; }
    /**
     * Prefers an allergens array, then allergen_ids; object entries give their name and other
     * entries their string form, so numeric ids come out as digits. With no array, a single text
     * field becomes one entry, unless it starts with "[" as an array written as a string would.
     */
    private List<String> allergenNames() { List<String> names = new ArrayList<>(); JSONArray list = product.optJSONArray("allergens"); if (list == null) list = product.optJSONArray("allergen_ids"); if (list == null) { String text = first("allergens", "allergen_text", "allergy_info"); if (!text.isEmpty() && !text.startsWith("[")) names.add(text); return names; } for (int i = 0; i < list.length(); i++) { Object raw = list.opt(i); String name = raw instanceof JSONObject ? ((JSONObject) raw).optString("name") : String.valueOf(raw); if (!name.isEmpty()) names.add(name); } return names; }
    /**
     * Reads only the tags array. Object entries use name, falling back to display_name when name
     * is absent, and empty or "null" names are dropped.
     */
    private List<String> tagNames() { List<String> names = new ArrayList<>(); JSONArray tags = product.optJSONArray("tags"); if (tags == null) return names; for (int i = 0; i < tags.length(); i++) { Object raw = tags.opt(i); String name = raw instanceof JSONObject ? ((JSONObject) raw).optString("name", ((JSONObject) raw).optString("display_name")) : String.valueOf(raw); if (!name.isEmpty() && !"null".equalsIgnoreCase(name)) names.add(name); } return names; }
    /**
     * For example, "<p>Pan&nbsp;de <b>maíz</b></p>" becomes "Pan de maíz".
     */
    private String stripMarkup(String value) { return value.replaceAll("<[^>]+>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim(); }
    /**
     * Formats with Spanish separators, exactly two decimals and a trailing euro sign, so 3.5
     * becomes "3,50 €".
     */
    private String money(double value) { NumberFormat format = NumberFormat.getNumberInstance(new Locale("es", "ES")); format.setMinimumFractionDigits(2); format.setMaximumFractionDigits(2); return format.format(value) + " €"; }
}
