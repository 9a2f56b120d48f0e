/*
 * Builds a full-screen product dialog that lets the user pick options and a quantity, then passes
 * the result as a JSONObject to a callback. There are two flows. The attribute flow uses groups of
 * values that are single- or multi-choice. The combo flow uses per-item counts bounded by each
 * group's free and maximum amounts. Both start from shell(), which lays out the image, details,
 * option area, quantity stepper and add button. Each group registers an update Runnable, and every
 * change reruns all of them so selection styles, requirement tags and the priced add button stay
 * in step. The add button validates, dismisses the dialog, then calls done.
 */
package com.velvatec.tablet.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velvatec.tablet.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductOptionsDialog {
    private static final ExecutorService IMAGES = Executors.newFixedThreadPool(3);
    private static final Map<String, Bitmap> CACHE = new ConcurrentHashMap<>();
    private ProductOptionsDialog() {}
    /**
     * Passes an empty group array, so no option sections are built and the result carries only
     * _quantity.
     */
    public static void details(Activity a, JSONObject p, Consumer<JSONObject> done) {
        attributes(a, p, new JSONArray(), done);
    }
    /**
     * Like details, but starts the quantity stepper at the given quantity instead of 1.
     */
    public static void detailsForEdit(Activity a, JSONObject p, int quantity, Consumer<JSONObject> done) {
        attributesForEdit(a, p, new JSONArray(), new JSONArray(), quantity, done);
    }

    /**
     * Runs the attribute flow with nothing preselected and a starting quantity of 1.
     */
    public static void attributes(Activity a, JSONObject p, JSONArray groups, Consumer<JSONObject> done) {
        attributesForEdit(a, p, groups, new JSONArray(), 1, done);
    }

    /**
     * Groups with no usable values get no section. The result holds attribute_value_ids and
     * _options_text when anything is chosen, and always holds _quantity.
     */
    public static void attributesForEdit(Activity a, JSONObject p, JSONArray groups,
            JSONArray selectedIds, int initialQuantity, Consumer<JSONObject> done) {
        Dialog d = createDialog(a); Detail ui = shell(a, d, p);
        // choices maps a group id to the value ids chosen in it. views collects each group's
        // update Runnable so any click can restyle every group and reprice the button. labels is
        // refilled on each add click.
        Map<Integer, Set<Integer>> choices = new HashMap<>(); List<Runnable> views = new ArrayList<>(); List<String> labels = new ArrayList<>();
        Set<Integer> desired = new HashSet<>();
        // A null selectedIds array is treated as empty. An id listed here is preselected in every
        // group whose values contain it.
        for (int index = 0; selectedIds != null && index < selectedIds.length(); index++)
            desired.add(selectedIds.optInt(index));
        // A one-element array lets the lambdas change the quantity. Values below 1 are raised to
        // 1, so an initialQuantity of 0 starts at 1.
        int[] qty = {Math.max(1, initialQuantity)};
        for (int i = 0; i < groups.length(); i++) {
            // A group without an id falls back to its position plus one, so index 0 becomes 1. The
            // add handler and updateAddButton use the same fallback, so they find the same set.
            // Two groups with the same id share one set through computeIfAbsent.
            JSONObject g = groups.optJSONObject(i); if (g == null) continue; int gid = g.optInt("id", i + 1); boolean multi = g.optBoolean("multi");
            // When the key is absent, a single-choice group counts as required and a multi-choice
            // group does not.
            boolean required = g.has("required") ? g.optBoolean("required") : !multi;
            JSONArray values = g.optJSONArray("values"); if (values == null || values.length() == 0) continue;
            Set<Integer> selected = choices.computeIfAbsent(gid, k -> new HashSet<>());
            for (int valueIndex = 0; valueIndex < values.length(); valueIndex++) {
                int id = values.optJSONObject(valueIndex).optInt("id");
                if (desired.contains(id)) selected.add(id);
            }
            // A single-choice group with nothing preselected starts on its first value. Because a
            // click later replaces the choice rather than clearing it, such a group is never
            // empty.
            if (!multi && selected.isEmpty()) selected.add(values.optJSONObject(0).optInt("id"));
            // requirement is null for groups that are not required, and updateRequirement ignores
            // null.
            TextView requirement = addSectionTitle(a, ui.options, g.optString("name"), required);
            List<TextView> rendered = new ArrayList<>();
            // rendered is filled in the same order as values, which lets the update below pair
            // rendered.get(j) with value j. Passing false makes the grid read price_extra_included
            // for the extra label.
            addOptionGrid(a, ui.options, values, (v, t) -> {
                int id = v.optInt("id");
                // For a multi-choice group, add() returns false when the id is already there, so a
                // second tap removes it. For a single-choice group, the set is replaced with the
                // tapped id.
                if (multi) { if (!selected.add(id)) selected.remove(id); }
                else { selected.clear(); selected.add(id); }
                // Every group's update runs, not just this one's, because the button price sums
                // the choices across all groups.
                for (Runnable r : views) r.run();
            }, rendered, false);
            Runnable update = () -> {
                for (int j = 0; j < values.length(); j++) {
                    boolean on = selected.contains(values.optJSONObject(j).optInt("id"));
                    styleOption(a, rendered.get(j), on, multi);
                }
                // The tag shows as satisfied when the group is optional or has at least one
                // choice.
                updateRequirement(a, requirement, !required || !selected.isEmpty()); updateAddButton(ui.add, p, groups, choices, qty[0]);
            };
            // Running the update once right away applies the starting styles and price before the
            // dialog is shown.
            views.add(update); update.run();
        }
        // The direct call sets the button label even when there are no groups, since then no
        // update Runnable has run.
        configureQuantity(a, ui, qty, () -> updateAddButton(ui.add, p, groups, choices, qty[0])); updateAddButton(ui.add, p, groups, choices, qty[0]);
        ui.add.setOnClickListener(v -> {
            // labels is shared with earlier clicks, so it is cleared before each rebuild.
            JSONArray selected = new JSONArray(); labels.clear();
            for (int i = 0; i < groups.length(); i++) {
                JSONObject g = groups.optJSONObject(i); if (g == null) continue; Set<Integer> chosen = choices.get(g.optInt("id", i + 1)); JSONArray values = g.optJSONArray("values");
                // A required group left empty shows a warning and keeps the dialog open, as the combo
                // dialog does for a short group.
                if (chosen != null && chosen.isEmpty() && g.optBoolean("required")) { TopNotice.show(d, "Completa " + g.optString("name"), TopNotice.Tone.WARNING); return; }
                // Groups skipped during setup have no entry in choices, so chosen is null and they
                // add nothing.
                if (chosen == null || values == null) continue;
                // Ids and names follow the order of the group's values, not the order of clicks.
                // For example, with values A, B, C and clicks on C then A, the result is [A, C]
                // and "A · C".
                for (int j = 0; j < values.length(); j++) { JSONObject value = values.optJSONObject(j); if (chosen.contains(value.optInt("id"))) { selected.put(value.optInt("id")); labels.add(value.optString("name")); } }
            }
            // The two option keys are left out when nothing is chosen. _options_text joins names
            // with " · ". Exceptions from put are ignored.
            JSONObject out = new JSONObject(); try { if (selected.length() > 0) out.put("attribute_value_ids", selected); if (!labels.isEmpty()) out.put("_options_text", TextUtils.join(" · ", labels)); out.put("_quantity", qty[0]); } catch (Exception ignored) {}
            // The dialog is dismissed before done runs, so the callback works after the dialog has
            // closed.
            d.dismiss(); done.accept(out);
        }); show(a, d, ui.root);
    }

    /**
     * Runs the combo flow with no counts preset and a starting quantity of 1.
     */
    public static void combo(Activity a, JSONObject p, JSONArray groups, Consumer<JSONObject> done) {
        comboForEdit(a, p, groups, new JSONArray(), 1, done);
    }

    /**
     * Counts are kept per combo item id in one map shared by all groups. The result always holds
     * combo_items, _options_text and _quantity, even when no item is counted.
     */
    public static void comboForEdit(Activity a, JSONObject p, JSONArray groups,
            JSONArray selectedItems, int initialQuantity, Consumer<JSONObject> done) {
        Dialog d = createDialog(a); Detail ui = shell(a, d, p); Map<Integer, Integer> counts = new HashMap<>();
        // A missing quantity defaults to 1 and a negative one becomes 0. When the same
        // combo_item_id appears twice, the later entry wins.
        for (int selectionIndex = 0; selectedItems != null && selectionIndex < selectedItems.length(); selectionIndex++) {
            JSONObject selected = selectedItems.optJSONObject(selectionIndex);
            if (selected != null)
                counts.put(selected.optInt("combo_item_id"),
                        Math.max(0, selected.optInt("quantity", 1)));
        }
        List<Runnable> views = new ArrayList<>(); int[] qty = {Math.max(1, initialQuantity)};
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i); if (g == null) continue;
            // free is the minimum a group needs and max is raised to at least free. For example,
            // qty_free 2 with no qty_max gives 2–2, and qty_free 2 with qty_max 1 also gives max
            // 2.
            int free = g.optInt("qty_free"); int max = Math.max(free, g.optInt("qty_max", free));
            // Every combo group is marked mandatory. With free at 0, used >= 0 always holds, so
            // the tag turns into the satisfied dot at once.
            TextView requirement = addSectionTitle(a, ui.options, g.optString("name") + " · " + free + "–" + max, true);
            JSONArray items = g.optJSONArray("items"); if (items == null) continue; List<FrameLayout> hosts = new ArrayList<>();
            for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
                // Each item gets a row with its name and any extra price on the left, and an empty
                // host frame on the right that the update fills with a stepper.
                JSONObject item = items.optJSONObject(itemIndex); LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
                TextView name = UiKit.text(a, item.optString("name") + extraLabel(item.optDouble("extra_price")), 11, UiKit.INK, true);
                row.addView(name, new LinearLayout.LayoutParams(0, dp(a, 48), 1)); FrameLayout host = new FrameLayout(a);
                row.addView(host, new LinearLayout.LayoutParams(dp(a, 120), dp(a, 48))); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 48)); rp.bottomMargin = dp(a, 7); ui.options.addView(row, rp); hosts.add(host);
            }
            // Each run rebuilds every stepper in the group from scratch, because renderStepper
            // clears the host, so the closures always read current counts.
            Runnable update = () -> {
                int used = 0;
                for (int j = 0; j < items.length(); j++) {
                    // used sums this group's counts and is compared with free below.
                    JSONObject item = items.optJSONObject(j); int id = item.optInt("id"); int count = counts.getOrDefault(id, 0); used += count;
                    // The minus action stops at zero, and the plus action checks the group total
                    // before adding.
                    renderStepper(a, hosts.get(j), count,
                            () -> { int current = counts.getOrDefault(id, 0); if (current > 0) counts.put(id, current - 1); for (Runnable r : views) r.run(); },
                            () -> {
                                // The group total may not exceed its maximum
                                int current = 0;
                                // The group total is recomputed at click time from the shared
                                // counts. For example, with max 3 and counts 2 and 1, current is 3
                                // and the increase is ignored.
                                for (int k = 0; k < items.length(); k++)
                                    current += counts.getOrDefault(items.optJSONObject(k).optInt("id"), 0);
                                if (current < max) counts.put(id, counts.getOrDefault(id, 0) + 1);
                                // All groups are rerun because the combo price depends on every
                                // group's counts.
                                for (Runnable r : views) r.run();
                            }, item.optString("name"));
                }
                // For example, free 2 with used 1 keeps "Obligatorio", and used 2 shows the dot.
                updateRequirement(a, requirement, used >= free);
                updateComboButton(ui.add, p, groups, counts, qty[0]); };
            views.add(update); update.run();
        }
        configureQuantity(a, ui, qty, () -> updateComboButton(ui.add, p, groups, counts, qty[0])); updateComboButton(ui.add, p, groups, counts, qty[0]);
        // Groups are checked in order. The first group whose total is below qty_free shows a
        // warning and returns, leaving the dialog open with nothing emitted.
        ui.add.setOnClickListener(v -> { JSONArray selected = new JSONArray(); List<String> labels = new ArrayList<>(); for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i); JSONArray items = g.optJSONArray("items"); int total = 0; if (items != null) for (int j = 0; j < items.length(); j++) total += counts.getOrDefault(items.optJSONObject(j).optInt("id"), 0);
            if (total < g.optInt("qty_free")) { TopNotice.show(d, "Completa " + g.optString("name"), TopNotice.Tone.WARNING); return; }
            // Each item with a positive count adds a {combo_item_id, quantity} entry and its name
            // once, whatever the count. For example, two of an item yield quantity 2 and one
            // label.
            if (items != null) for (int j = 0; j < items.length(); j++) { JSONObject item = items.optJSONObject(j); int count = counts.getOrDefault(item.optInt("id"), 0); if (count > 0) { try { selected.put(new JSONObject().put("combo_item_id", item.optInt("id")).put("quantity", count)); } catch (Exception ignored) {} labels.add(item.optString("name")); } } }
            // Unlike the attribute flow, combo_items and _options_text are written even when
            // empty.
            JSONObject out = new JSONObject(); try { out.put("combo_items", selected).put("_options_text", TextUtils.join(" · ", labels)).put("_quantity", qty[0]); } catch (Exception ignored) {}
            d.dismiss(); done.accept(out);
        }); show(a, d, ui.root);
    }


    /**
     * Builds two weighted columns: the image on the left, and title, reference, tags, price,
     * description, quantity, allergens, a scrolling option area and the add button on the right. A
     * round close button sits over the top end corner. The returned Detail exposes the parts the
     * flows fill in.
     */
    private static Detail shell(Activity a, Dialog d, JSONObject p) {
        Detail u = new Detail(); u.root = new FrameLayout(a); u.root.setBackgroundColor(UiKit.SURFACE);
        LinearLayout main = new LinearLayout(a); main.setPadding(dp(a, 20), dp(a, 20), dp(a, 20), dp(a, 20));
        FrameLayout imageHost = new FrameLayout(a); ImageView image = new ImageView(a); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER); imageHost.addView(image, imageParams);
        main.addView(imageHost, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        // Waits for the column to be laid out, then fits the image inside it keeping its aspect ratio
        ProductImageLoader.loadLarge(image, p, bitmap -> { Runnable fit = new Runnable() { public void run() {
                int containerWidth = imageHost.getWidth(), containerHeight = imageHost.getHeight();
                // A zero width or height means layout has not happened yet, so the Runnable
                // reposts itself until the host has a size.
                if (containerWidth <= 0 || containerHeight <= 0) { imageHost.post(this); return; }
                // Aspect is height over width, and Math.max(1, …) avoids dividing by zero. For an
                // 800×600 bitmap in a 400×200 host: width 400 gives height 300, which is too tall,
                // so height becomes 200 and width round(200/0.75)=267.
                float aspect = bitmap.getHeight() / (float) Math.max(1, bitmap.getWidth());
                int width = containerWidth, height = Math.round(width * aspect);
                if (height > containerHeight) { height = containerHeight; width = Math.round(height / aspect); }
                imageParams.width = width; imageParams.height = height; image.setLayoutParams(imageParams);
            }}; imageHost.post(fit); }); LinearLayout right = new LinearLayout(a); right.setOrientation(LinearLayout.VERTICAL); right.setPadding(0, dp(a, 48), 0, 0); LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1); rl.setMarginStart(dp(a, 24)); main.addView(right, rl);
        TextView title = UiKit.text(a, p.optString("name"), 28, UiKit.INK, true); title.setTypeface(UiKit.heading(a), Typeface.BOLD); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); right.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The reference is the first non-blank of display_name or default_code. If it just repeats
        // the name, category_name is shown instead.
        String reference = first(p, "display_name", "default_code"); if (reference.equals(p.optString("name"))) reference = p.optString("category_name");
        LinearLayout meta = new LinearLayout(a); meta.setGravity(Gravity.CENTER_VERTICAL); meta.addView(UiKit.text(a, reference,12, UiKit.MUTED, true), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 28)));
        List<String> tagNames = tagNames(p);
        // At most four tags are shown, each as a rounded pill after the reference.
        for (int ti = 0; ti < tagNames.size() && ti < 4; ti++) { TextView labelTag = UiKit.text(a, tagNames.get(ti), 10, UiKit.PRIMARY, true); labelTag.setGravity(Gravity.CENTER); labelTag.setPadding(dp(a, 9), 0, dp(a, 9), 0); labelTag.setBackground(UiKit.fill(a, UiKit.PRIMARY_SOFT, 999)); LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 24)); lt.setMarginStart(dp(a, 8)); meta.addView(labelTag, lt); }
        right.addView(meta, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 30)));
        TextView price = UiKit.text(a, money(p.optDouble("price")),26, UiKit.PRIMARY, true); right.addView(price, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 42)));
        // The description is the first non-blank of three keys with HTML stripped. It is left out
        // when empty and cut to three lines.
        String description = strip(first(p, "description_sale", "description", "pos_description")); if (!description.isEmpty()) {
            TextView d2 = UiKit.text(a, description,13, UiKit.MUTED, false); d2.setMaxLines(3); right.addView(d2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a,58)));
        }
        // u.quantity stays empty here and is filled later by configureQuantity.
        LinearLayout qrow = new LinearLayout(a); qrow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); qrow.setPadding(0, dp(a,4), 0, dp(a,8)); u.quantity = new LinearLayout(a); u.quantity.setGravity(Gravity.CENTER); qrow.addView(u.quantity, new LinearLayout.LayoutParams(dp(a,200), dp(a,64))); right.addView(qrow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a,80)));
        // The allergen panel is added only when allergenNames finds something.
        List<String> allergens = allergenNames(p); if (!allergens.isEmpty()) right.addView(allergenPanel(a, allergens), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 86)));
        // The ScrollView has height 0 and weight 1, so the options take whatever vertical space is
        // left above the footer.
        u.options = new LinearLayout(a); u.options.setOrientation(LinearLayout.VERTICAL); u.options.setPadding(0,dp(a,8),0,dp(a,8)); ScrollView sc=new ScrollView(a); sc.setFillViewport(false); sc.addView(u.options); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1); right.addView(sc,sp);
        // The plain label is replaced by a priced one as soon as a flow calls updateAddButton or
        // updateComboButton.
        LinearLayout footer = new LinearLayout(a); footer.setGravity(Gravity.CENTER_VERTICAL); footer.setPadding(0,dp(a,10),0,0); u.add = new MoviButton(a, "Añadir al pedido"); footer.addView(u.add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a,52))); right.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a,64)));
        u.root.addView(main, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); FrameLayout close=new FrameLayout(a); close.setBackground(UiKit.fill(a,UiKit.BACKGROUND,999)); ImageView x=new ImageView(a); x.setImageResource(R.drawable.ic_lucide_x); x.setColorFilter(UiKit.MUTED); close.addView(x,new FrameLayout.LayoutParams(dp(a,19),dp(a,19),Gravity.CENTER)); FrameLayout.LayoutParams cp=new FrameLayout.LayoutParams(dp(a,44),dp(a,44),Gravity.END|Gravity.TOP);cp.topMargin=dp(a,12);cp.setMarginEnd(dp(a,12));u.root.addView(close,cp);close.setOnClickListener(v->d.dismiss());return u;
    }
    /**
     * Adds a group title row to the option area and returns the "Obligatorio" pill, or null when
     * not mandatory. Only rows after the first get a top margin, so the first title sits flush.
     */
    private static TextView addSectionTitle(Activity a, LinearLayout options, String name, boolean mandatory) {
        LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(UiKit.text(a, name, 12, UiKit.INK, true));
        TextView requiredTag = null;
        if (mandatory) {
            requiredTag = UiKit.text(a, "Obligatorio", 9, UiKit.DANGER, true);
            requiredTag.setGravity(Gravity.CENTER);
            requiredTag.setPadding(dp(a, 7), 0, dp(a, 7), 0);
            requiredTag.setBackground(UiKit.fill(a, UiKit.DANGER_SOFT, 999));
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 22));
            tagParams.setMarginStart(dp(a, 6));
            row.addView(requiredTag, tagParams);
        }
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 28));
        if (options.getChildCount() > 0) rowParams.topMargin = dp(a, 6);
        options.addView(row, rowParams);
        return requiredTag;
    }

    /**
     * The same view switches back and forth between a red pill and a green dot. Each branch
     * therefore resets text, size, colour, padding, background and the accessibility description,
     * so nothing from the other state remains.
     */
    private static void updateRequirement(Activity a, TextView tag, boolean satisfied) {
        if (tag == null) return;
        if (satisfied) {
            tag.setCompoundDrawables(null, null, null, null);
            tag.setText("●");
            tag.setTextSize(13);
            tag.setTextColor(UiKit.SUCCESS);
            tag.setPadding(0, 0, 0, 0);
            tag.setContentDescription("Selección obligatoria completada");
            tag.setBackground(null);
        } else {
            tag.setCompoundDrawables(null, null, null, null);
            tag.setPadding(dp(a, 7), 0, dp(a, 7), 0);
            tag.setText("Obligatorio");
            tag.setTextSize(9);
            tag.setTextColor(UiKit.DANGER);
            tag.setContentDescription("Selección obligatoria pendiente");
            tag.setBackground(UiKit.fill(a, UiKit.DANGER_SOFT, 999));
        }
    }



    /**
     * Receives the tapped value's JSON object and the view that shows it.
     */
    private interface OptionClick { void click(JSONObject value, TextView view); }
    /**
     * Lays values out three per row with equal weights. A short last row is padded with blank
     * views so its cells keep the same width. For example, 7 values give rows of 3, 3, and 1 plus
     * 2 blanks. Only real options go into views, in value order.
     */
    private static void addOptionGrid(Activity a, LinearLayout parent, JSONArray values, OptionClick click, List<TextView> views, boolean combo) {
        for (int start = 0; start < values.length(); start += 3) {
            LinearLayout row = new LinearLayout(a);
            for (int i = 0; i < 3; i++) {
                int index = start + i;
                if (index >= values.length()) {
                    View blank = new View(a);
                    LinearLayout.LayoutParams blankParams = new LinearLayout.LayoutParams(0, dp(a, 38), 1);
                    if (i > 0) blankParams.setMarginStart(dp(a, 8));
                    row.addView(blank, blankParams);
                    continue;
                }
                JSONObject value = values.optJSONObject(index);
                // combo picks extra_price, and otherwise price_extra_included is used for the
                // price suffix.
                String extra = extraLabel(value.optDouble(combo ? "extra_price" : "price_extra_included"));
                TextView option = UiKit.text(a, value.optString("name") + extra,11, UiKit.INK, true);
                option.setGravity(Gravity.CENTER); option.setSingleLine(true);
                option.setBackground(UiKit.outline(a, UiKit.SURFACE, UiKit.OUTLINE, 1, 10));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(a, 38), 1);
                if (i > 0) params.setMarginStart(dp(a, 8));
                row.addView(option, params); views.add(option);
                option.setOnClickListener(v -> click.click(value, option));
            }
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 38));
            rowParams.bottomMargin = dp(a, 7);
            parent.addView(row, rowParams);
        }
    }

    /**
     * Selected multi-choice options use the success colours and selected single-choice options use
     * the primary colours, both with a 3-pixel border. Unselected options use ink text on surface
     * with a 1-pixel outline.
     */
    private static void styleOption(Activity a, TextView option, boolean on, boolean multi) {
        int color = multi ? UiKit.SUCCESS : UiKit.PRIMARY;
        option.setTextColor(on ? color : UiKit.INK);
        option.setBackground(UiKit.outline(a, on ? (multi ? UiKit.SUCCESS_SOFT : UiKit.PRIMARY_SOFT) : UiKit.SURFACE,
                on ? color : UiKit.OUTLINE, on ? 3 : 1, 10));
    }
    /**
     * Clears any earlier stepper first. The holder array lets the listener reach the widget it
     * belongs to. Decrease stops at 1 and increase has no upper limit. After each change, update
     * reprices the button.
     */
    private static void configureQuantity(Activity a, Detail u, int[] q, Runnable update) {
        u.quantity.removeAllViews();
        QuantityStepperWidget[] holder = new QuantityStepperWidget[1];
        holder[0] = new QuantityStepperWidget(a, q[0], "cantidad", false, false, true, new QuantityStepperWidget.Listener() {
            public void onDecrease() { q[0] = Math.max(1, q[0]-1); holder[0].setQuantity(q[0]); update.run(); }
            public void onIncrease() { q[0]++; holder[0].setQuantity(q[0]); update.run(); }
        }).useLargeSize();
        u.quantity.addView(holder[0], new LinearLayout.LayoutParams(dp(a,200), dp(a,64)));
    }
    /**
     * Replaces the host's stepper with a new one showing count. The plus and minus actions decide
     * whether the count changes.
     */
    private static void renderStepper(Activity a, FrameLayout host, int count, Runnable minus, Runnable plus, String name) {
        host.removeAllViews();
        QuantityStepperWidget stepper = new QuantityStepperWidget(a, count, name, true, true, true, new QuantityStepperWidget.Listener() {
            public void onDecrease() { minus.run(); }
            public void onIncrease() { plus.run(); }
        });
        host.addView(stepper, new FrameLayout.LayoutParams(dp(a, 120), dp(a, 48), Gravity.CENTER));
    }
    /**
     * The unit price is the product price plus price_extra_included for each chosen value,
     * multiplied by quantity. For example, 8.50 plus a 1.20 extra at quantity 2 shows "19,40 €".
     */
    private static void updateAddButton(MoviButton b, JSONObject p, JSONArray groups, Map<Integer, Set<Integer>> selected, int quantity) {
        double unit = p.optDouble("price");
        for (int i=0;i<groups.length();i++){ JSONObject g=groups.optJSONObject(i); Set<Integer> s=selected.get(g.optInt("id", i+1)); JSONArray vals=g.optJSONArray("values"); if(s!=null&&vals!=null)for(int j=0;j<vals.length();j++){JSONObject v=vals.optJSONObject(j); if(s.contains(v.optInt("id"))) unit+=v.optDouble("price_extra_included");}}
        b.setText("Añadir al pedido · " + money(unit * quantity)); b.setIconResource(R.drawable.ic_lucide_shopping_bag);
    }
    /**
     * Each item adds extra_price times its count. For example, price 10 with one item at 1.50
     * counted twice gives 13, and quantity 3 shows "39,00 €".
     */
    private static void updateComboButton(MoviButton b, JSONObject p, JSONArray groups, Map<Integer, Integer> counts, int quantity) {
        double unit=p.optDouble("price"); for(int i=0;i<groups.length();i++){JSONArray items=groups.optJSONObject(i).optJSONArray("items"); if(items!=null)for(int j=0;j<items.length();j++){JSONObject item=items.optJSONObject(j); unit+=item.optDouble("extra_price")*counts.getOrDefault(item.optInt("id"),0);}}
        b.setText("Añadir al pedido · " + money(unit * quantity)); b.setIconResource(R.drawable.ic_lucide_shopping_bag);
    }


    /**
     * The back key is consumed on both key-down and key-up, and the dialog is dismissed only on
     * key-up, so one press closes it once.
     */
    private static Dialog createDialog(Activity a) { Dialog d=new Dialog(a); d.requestWindowFeature(Window.FEATURE_NO_TITLE); d.setOnKeyListener((dialog,code,event)->{if(code!=KeyEvent.KEYCODE_BACK)return false; if(event.getAction()==KeyEvent.ACTION_UP)dialog.dismiss(); return true;}); return d; }
    /**
     * Sets a full-screen, undimmed window with the surface colour, and registers the dialog with
     * OpenDialog before showing it. The size is set again after show() so the window fills the
     * screen once it is attached.
     */
    private static void show(Activity a, Dialog d, FrameLayout root) { d.setContentView(root); Window w=d.getWindow(); if(w!=null){ w.setBackgroundDrawable(new ColorDrawable(UiKit.SURFACE)); w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams p=w.getAttributes(); p.width=WindowManager.LayoutParams.MATCH_PARENT; p.height=WindowManager.LayoutParams.MATCH_PARENT; p.gravity=Gravity.CENTER; p.dimAmount=0f; w.setAttributes(p);} OpenDialog.track(d); d.show(); if(d.getWindow()!=null)d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);} 
    /**
     * Free text in allergen_text or allergy_info wins and becomes the single entry. Otherwise the
     * allergens array is read, falling back to allergen_ids. Object entries use name, then
     * display_name, and other entries use String.valueOf. Empty entries and the exact string
     * "null" are dropped.
     */
    private static List<String> allergenNames(JSONObject product) { List<String> out = new ArrayList<>(); String text = first(product, "allergen_text", "allergy_info"); if (!text.isEmpty()) { out.add(text); return out; } JSONArray names = product.optJSONArray("allergens"); if (names == null) names = product.optJSONArray("allergen_ids"); if (names != null) for (int i = 0; i < names.length(); i++) { Object raw = names.opt(i); String label = raw instanceof JSONObject ? ((JSONObject) raw).optString("name", ((JSONObject) raw).optString("display_name")) : String.valueOf(raw); if (!label.isEmpty() && !"null".equals(label)) out.add(label); } return out; }
    /**
     * Reads tags the same way as allergens: object entries by name, then display_name. Empty
     * labels and "null" in any letter case are dropped.
     */
    private static List<String> tagNames(JSONObject product) { List<String> out = new ArrayList<>(); JSONArray tags = product.optJSONArray("tags"); if (tags != null) for (int i=0;i<tags.length();i++) { Object raw = tags.opt(i); String label = raw instanceof JSONObject ? ((JSONObject) raw).optString("name", ((JSONObject) raw).optString("display_name")) : String.valueOf(raw); if(!label.isEmpty()&&!"null".equalsIgnoreCase(label)) out.add(label); } return out; }
    /**
     * Builds a warning-tinted panel with an icon and title row above a horizontally scrolling row
     * of chips. Each chip uses AllergenIcons' drawable, or the warning triangle when that returns
     * 0. The whole list is also given as the panel's content description.
     */
    private static LinearLayout allergenPanel(Activity a, List<String> items) {
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(a, 12), dp(a, 8), dp(a, 12), dp(a, 8));
        panel.setBackground(UiKit.fill(a, UiKit.WARNING_SOFT, 12));

        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(a);
        icon.setImageResource(R.drawable.ic_lucide_triangle_alert);
        icon.setColorFilter(UiKit.WARNING_TEXT);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(icon, new LinearLayout.LayoutParams(dp(a, 18), dp(a, 18)));
        TextView title = UiKit.text(a, UiKit.t(a, R.string.product_allergens_title), 12, UiKit.WARNING_TEXT, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 24));
        titleParams.setMarginStart(dp(a, 8));
        header.addView(title, titleParams);
        panel.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 24)));

        HorizontalScrollView scroller = new HorizontalScrollView(a);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout chips = new LinearLayout(a);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i);
            LinearLayout chip = new LinearLayout(a);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setPadding(dp(a, 8), 0, dp(a, 10), 0);
            chip.setBackground(UiKit.fill(a, UiKit.SURFACE, 999));
            int icon_resource = AllergenIcons.drawableFor(item);
            ImageView badgeIcon = new ImageView(a);
            badgeIcon.setImageResource(icon_resource != 0 ? icon_resource : R.drawable.ic_lucide_triangle_alert);
            badgeIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            chip.addView(badgeIcon, new LinearLayout.LayoutParams(dp(a, 18), dp(a, 18)));
            TextView label = UiKit.text(a, item, 11, UiKit.INK, true);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 32));
            labelParams.setMarginStart(dp(a, 6));
            chip.addView(label, labelParams);
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(a, 32));
            if (i > 0) chipParams.setMarginStart(dp(a, 7));
            chips.addView(chip, chipParams);
        }
        scroller.addView(chips, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(a, 32)));
        LinearLayout.LayoutParams scrollerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(a, 38));
        scrollerParams.topMargin = dp(a, 6);
        panel.addView(scroller, scrollerParams);
        panel.setContentDescription(UiKit.t(a, R.string.product_allergens_content_desc, TextUtils.join(", ", items)));
        return panel;
    }
    /**
     * Returns the first key whose trimmed string is not empty, "null" or "false" (ignoring case),
     * or "" when none qualifies. This means a JSON false or null counts as missing.
     */
    private static String first(JSONObject p, String... names) { for (String n:names){ String s=p.optString(n,"").trim(); if(!s.isEmpty()&&!"null".equalsIgnoreCase(s)&&!"false".equalsIgnoreCase(s)) return s; } return ""; }
    /**
     * Tags become spaces and whitespace collapses. For example, "<p>Pan&nbsp;de  maíz</p>" becomes
     * "Pan de maíz".
     */
    private static String strip(String s){ return s.replaceAll("<[^>]+>"," ").replace("&nbsp;"," ").replaceAll("\\s+"," ").trim(); }
    /**
     * Zero gives no suffix, and 1.5 gives "  +1,50 €".
     */
    private static String extraLabel(double value) { return value == 0 ? "" : "  +" + money(value); }
    /**
     * Always uses Spain's Spanish format with exactly two decimals, regardless of the device
     * locale. For example, 12345.5 becomes "12.345,50 €".
     */
    private static String money(double value) { NumberFormat f=NumberFormat.getNumberInstance(new Locale("es","ES")); f.setMinimumFractionDigits(2); f.setMaximumFractionDigits(2); return f.format(value)+" €"; }
    /**
     * dp converts through UiKit. Detail carries the views shell builds so each flow can fill the
     * options, quantity host and add button.
     */
    private static int dp(Activity a,int v){return UiKit.dp(a,v);}    private static final class Detail { FrameLayout root; LinearLayout options; MoviButton add; LinearLayout quantity; TextView count; }
}
