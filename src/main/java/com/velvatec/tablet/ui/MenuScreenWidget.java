/*
 * Builds the menu screen for one table: a floating top bar above a category rail and a product
 * grid. The top bar holds back, table label, an optional dish-limit pill, an expandable search
 * box, a language picker and a cart button with a count badge. Each tap is passed to the Listener,
 * and the screen keeps no order counts of its own; it asks the listener for product quantities and
 * reports the grid's first visible position before every product action. The grid first shows
 * products whose category_name equals the selected category. Search text replaces those with name
 * matches from every category. updateOrderCount sets the badge and pill during construction and
 * can be called again by the owner to refresh them.
 */
package com.velvatec.tablet.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvatec.tablet.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenuScreenWidget extends MoviScaffold {


  /**
   * Callbacks from the screen to its owner. onProduct and onProductDecrease return true when the
   * quantity changed, which makes the tapped card re-read quantityFor; quantityFor is also read
   * each time a product card is bound.
   */
  public interface Listener {
    void onCategory(String category);
    boolean onProduct(JSONObject product);
    boolean onProductDecrease(JSONObject product);
    void onProductDetails(JSONObject product);
    void onProductListPosition(int firstVisiblePosition);
    int quantityFor(int productId);
    int colorFor(String category);
    void onTables();
    void onCart();
    void onCourse(int course);
    void onAddCourse();
  }

  /**
   * Both cart views are created in the constructor and are later updated by updateOrderCount.
   */
  private FrameLayout cartButton;
  private TextView cartBadge;
  /**
   * limitPill and limitCounter stay null when limitedProteins is 0 or less, so updateOrderCount
   * stops early after the cart views.
   */
  private LinearLayout limitPill;
  private TextView limitCounter;

  public MenuScreenWidget(Activity activity, int table, boolean iotOnline,
      int currentCourse, int courses, JSONArray categories, JSONArray products,
      String selected, int orderCount, int limitedCount, int limitedProteins,
      int productListPosition, String languageCode, String[][] languageOptions,
      Listener listener) {
    // requireNonNull fails before any view is built if activity is null. The finish lambda closes
    // the activity when the scaffold calls it.
    super(Objects.requireNonNull(activity), null, false, () -> activity.finish(), false);
    // The scaffold's content area is cleared of padding and background so the floating bar and
    // panels control their own spacing.
    content.setPadding(0, 0, 0, 0);
    content.setBackground(null);

    LinearLayout navigation = new LinearLayout(activity);
    navigation.setGravity(Gravity.CENTER_VERTICAL);
    navigation.setPadding(dp(4), 0, dp(8), 0);
    navigation.setBackground(UiKit.glass(activity, 12));
    navigation.setClipToOutline(true);
    navigation.setElevation(dp(6));
    FrameLayout backButton = iconBox(activity, R.drawable.ic_lucide_arrow_left,
        UiKit.INK, UiKit.BACKGROUND);
    backButton.setContentDescription(UiKit.t(activity, R.string.back_to_order_home_desc));
    navigation.addView(backButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    backButton.setOnClickListener(v -> listener.onTables());
    // Table numbers are zero-padded to two digits with Locale.US, so the digits stay ASCII: table
    // 7 gives "A07" and table 123 gives "A123".
    TextView tableLabel = UiKit.text(activity, "A" + String.format(Locale.US, "%02d", table),
        22, UiKit.INK, true);
    tableLabel.setTypeface(UiKit.heading(activity), Typeface.BOLD);
    LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(
        0, dp(48), 1);
    tableParams.setMarginStart(dp(16));
    navigation.addView(tableLabel, tableParams);

    // The pill is built only when a limit exists; its text and colours come from updateOrderCount.
    if (limitedProteins > 0) {
      limitPill = new LinearLayout(activity);
      limitPill.setGravity(Gravity.CENTER_VERTICAL);
      limitPill.setPadding(dp(12), 0, dp(12), 0);
      ImageView icon = icon(activity, R.drawable.ic_lucide_utensils, UiKit.PRIMARY);
      limitPill.addView(icon, new LinearLayout.LayoutParams(dp(17), dp(17)));
      limitCounter = UiKit.text(activity, "", 12, UiKit.INK, true);
      LinearLayout.LayoutParams limitParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
      limitParams.setMarginStart(dp(7));
      limitPill.addView(limitCounter, limitParams);
      LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, dp(40));
      pillParams.setMarginStart(dp(12));
      navigation.addView(limitPill, pillParams);
    }

    LinearLayout search = new LinearLayout(activity);
    search.setOrientation(LinearLayout.HORIZONTAL);
    search.setGravity(Gravity.CENTER_VERTICAL);
    search.setBackground(UiKit.fill(activity, UiKit.BACKGROUND, 12));
    search.setClipToOutline(true);
    EditText searchInput = new EditText(activity);
    searchInput.setSingleLine(true);
    searchInput.setHint(UiKit.t(activity, R.string.menu_search_hint));
    searchInput.setTextSize(14);
    searchInput.setTextColor(UiKit.INK);
    searchInput.setHintTextColor(UiKit.MUTED);
    searchInput.setTypeface(UiKit.body(activity));
    searchInput.setBackground(null);
    searchInput.setPadding(dp(14), 0, 0, 0);
    // Width 0 keeps the input collapsed at first; the search icon's click handler animates this
    // width.
    LinearLayout.LayoutParams searchInputParams = new LinearLayout.LayoutParams(
        0, dp(44));
    search.addView(searchInput, searchInputParams);
    FrameLayout searchIcon = new FrameLayout(activity);
    ImageView searchIconView = icon(activity, R.drawable.ic_lucide_search, UiKit.INK);
    searchIcon.addView(searchIconView, new FrameLayout.LayoutParams(
        dp(24), dp(24), Gravity.CENTER));
    searchIcon.setClickable(true);
    searchIcon.setFocusable(true);
    searchIcon.setContentDescription(UiKit.t(activity, R.string.search_products_desc));
    UiKit.addNativeTouchFeedback(searchIcon);
    search.addView(searchIcon, new LinearLayout.LayoutParams(dp(48), dp(48)));
    searchIcon.setOnClickListener(v -> {
      // A width of zero or less means the box is closed. Opening animates from 0 to 256dp in
      // 240ms; closing animates from the current width to 0 in 180ms. Each frame writes the width
      // into the shared params and sets them again so the row re-lays out.
      int currentWidth = searchInput.getWidth();
      boolean opening = currentWidth <= 0;
      ValueAnimator animator = ValueAnimator.ofInt(
          opening ? 0 : searchInput.getWidth(), opening ? dp(256) : 0);
      animator.setDuration(opening ? 240 : 180);
      animator.setInterpolator(new DecelerateInterpolator());
      animator.addUpdateListener(animation -> {
        searchInputParams.width = (Integer) animation.getAnimatedValue();
        searchInput.setLayoutParams(searchInputParams);
      });
      animator.start();
      if (opening) {
        // Focus and the keyboard are requested in a posted task, after the click finishes.
        // showSoftInput is skipped if the input service is unavailable.
        searchInput.post(() -> {
          searchInput.requestFocus();
          InputMethodManager input = (InputMethodManager)
              activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          if (input != null) {
            input.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
          }
        });
      }
    });
    LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
    searchParams.setMarginStart(dp(12));
    navigation.addView(search, searchParams);

    LinearLayout languageButton = new LinearLayout(activity);
    languageButton.setGravity(Gravity.CENTER_VERTICAL);
    languageButton.setPadding(dp(10), 0, dp(10), 0);
    languageButton.setBackground(
        UiKit.fill(activity, UiKit.CONTROL_SURFACE, 12));
    languageButton.setClickable(true);
    languageButton.setFocusable(true);
    languageButton.setContentDescription(
        UiKit.t(activity, R.string.language_desc));
    UiKit.addNativeTouchFeedback(languageButton);
    languageButton.addView(icon(activity, R.drawable.ic_lucide_languages,
        UiKit.MUTED), new LinearLayout.LayoutParams(dp(18), dp(18)));
    // A null or empty languageCode falls back to the app's current language for both the label and
    // the dialog's preselection.
    String activeLanguage = languageCode != null && !languageCode.isEmpty()
        ? languageCode : L10n.current(activity);
    String languageLabel = L10n.language(activeLanguage).toUpperCase(Locale.ROOT);
    TextView languageText = UiKit.text(activity, languageLabel, 12,
        UiKit.INK, true);
    LinearLayout.LayoutParams languageTextParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    languageTextParams.setMarginStart(dp(8));
    languageButton.addView(languageText, languageTextParams);
    ImageView languageCaret = icon(activity, R.drawable.ic_lucide_chevron_down,
        UiKit.MUTED);
    LinearLayout.LayoutParams caretParams = new LinearLayout.LayoutParams(
        dp(14), dp(14));
    caretParams.setMarginStart(dp(8));
    languageButton.addView(languageCaret, caretParams);
    LinearLayout.LayoutParams languageParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, dp(48));
    languageParams.setMarginStart(dp(12));
    navigation.addView(languageButton, languageParams);
    languageButton.setOnClickListener(v -> UiKit.showLanguageDialog(
        activity, languageOptions, activeLanguage, selectedLanguage -> {
          // Choosing the language already in use does nothing, so L10n.choose runs only on a real
          // change.
          if (!selectedLanguage.equals(L10n.current(activity))) {
            L10n.choose(activity, selectedLanguage);
          }
        }));

    cartButton = iconBox(activity, R.drawable.ic_lucide_shopping_bag, UiKit.ON_ACTION, UiKit.ACTION);
    cartBadge = UiKit.text(activity, "0", 9, UiKit.ON_ACTION, true);
    cartBadge.setGravity(Gravity.CENTER);
    // A radius of 999 rounds the 18dp badge into a circle.
    cartBadge.setBackground(UiKit.fill(activity, UiKit.DANGER, 999));
    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(18), dp(18),
        Gravity.TOP | Gravity.END);
    badgeParams.topMargin = dp(2);
    badgeParams.setMarginEnd(dp(2));
    cartButton.addView(cartBadge, badgeParams);
    LinearLayout.LayoutParams cartParams = new LinearLayout.LayoutParams(dp(48), dp(48));
    cartParams.setMarginStart(dp(12));
    navigation.addView(cartButton, cartParams);
    cartButton.setOnClickListener(v -> listener.onCart());
    // This runs only after the cart views and the optional pill exist, so the first badge,
    // description and pill state show at once.
    updateOrderCount(orderCount, limitedCount, limitedProteins);

    content.addView(UiKit.floatBar(activity, navigation, 64),
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));

    LinearLayout layout = new LinearLayout(activity);
    layout.setBackground(null);

    LinearLayout panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(24), dp(12), dp(24), dp(22));
    panel.setBackground(null);
    TextView title = UiKit.text(activity, UiKit.t(activity, R.string.menu_categories_title), 12, UiKit.MUTED, true);
    title.setLetterSpacing(.09f);
    panel.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(20)));
    RecyclerView list = new RecyclerView(activity);
    list.setLayoutManager(new LinearLayoutManager(activity));
    list.setAdapter(new CategoryAdapter(activity, categories, selected, listener));
    LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
    listParams.topMargin = dp(10);
    panel.addView(list, listParams);
    // Layout depends on screenWidthDp. The rail is 164dp below 840 and 194dp otherwise. The grid
    // has 2 columns below 840, 3 from 840 to 1179, and 4 from 1180 up. Example: 1000dp gives a
    // 194dp rail and 3 columns.
    int width = activity.getResources().getConfiguration().screenWidthDp;
    int railWidth = width < 840 ? 164 : 194;
    layout.addView(panel, new LinearLayout.LayoutParams(dp(railWidth), LinearLayout.LayoutParams.MATCH_PARENT));

    // Initial grid contents are the products whose category_name exactly matches selected.
    // selected must not be null, and null array entries are skipped.
    ArrayList<JSONObject> filtered = new ArrayList<>();
    for (int i = 0; i < products.length(); i++) {
      JSONObject product = products.optJSONObject(i);
      if (product != null
          && selected.equals(product.optString("category_name")))
        filtered.add(product);
    }

    RecyclerView productList = new RecyclerView(activity);
    int columns = width >= 1180 ? 4 : width >= 840 ? 3 : 2;
    GridLayoutManager productManager = new GridLayoutManager(activity, columns);
    productList.setLayoutManager(productManager);
    ProductAdapter productAdapter = new ProductAdapter(activity, filtered, listener);
    productList.setAdapter(productAdapter);
    productList.setPadding(dp(17), dp(12), dp(17), dp(10));
    productList.setClipToPadding(false);
    // Keeps up to 12 off-screen cards, so scrolling back a short way can reuse them without
    // rebinding.
    productList.setItemViewCacheSize(12);
    // A saved position is clamped to the last index, so 30 with 12 products becomes 11. The scroll
    // is posted so it runs once the grid is attached and laid out. Position 0 is the default and
    // needs no scroll.
    if (productListPosition > 0 && !filtered.isEmpty()) {
      int restored = Math.min(productListPosition, filtered.size() - 1);
      productList.post(() -> productManager.scrollToPositionWithOffset(restored, 0));
    }
    searchInput.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence value, int start,
          int count, int after) {}

      @Override public void onTextChanged(CharSequence value, int start,
          int before, int count) {
        // The query is trimmed and lowercased, and names are lowercased with Locale.ROOT, so
        // matching ignores case. "  Soup " matches "Tomato soup" in any category. An empty query
        // restores the selected-category filter.
        String query = value.toString().trim().toLowerCase(Locale.ROOT);
        ArrayList<JSONObject> matches = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
          JSONObject product = products.optJSONObject(i);
          if (product == null) continue;
          String name = product.optString("name").toLowerCase(Locale.ROOT);
          boolean matchesSearch = query.isEmpty()
              ? selected.equals(product.optString("category_name"))
              : name.contains(query);
          if (matchesSearch) matches.add(product);
        }
        // After each change the adapter's list is replaced in full and the grid jumps back to the
        // top.
        productAdapter.replace(matches);
        productList.scrollToPosition(0);
      }

      @Override public void afterTextChanged(Editable value) {}
    });
    FrameLayout productArea = new FrameLayout(activity);
    productArea.setClipToOutline(true);
    productArea.addView(productList, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
    productParams.setMargins(dp(20), dp(8), 0, 0);
    layout.addView(productArea, productParams);
    content.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
  }

  /**
   * Rounded square with a centred 24dp tinted icon, made clickable and focusable with touch
   * feedback. Callers add the click listener and content description.
   */
  private FrameLayout iconBox(Activity activity, int resource, int tint, int background) {
    FrameLayout box = new FrameLayout(activity);
    box.setBackground(UiKit.fill(activity, background, 12));
    box.addView(icon(activity, resource, tint), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
    box.setClickable(true);
    box.setFocusable(true);
    UiKit.addNativeTouchFeedback(box);
    return box;
  }

  /**
   * The tint is applied as a colour filter over the drawable.
   */
  private ImageView icon(Activity activity, int resource, int tint) {
    ImageView image = new ImageView(activity);
    image.setImageResource(resource);
    image.setColorFilter(tint);
    return image;
  }

  /**
   * Refreshes the cart badge and, if present, the limit pill. The badge reads "99+" above 99 and
   * is hidden at 0 or less. Both limit values are clamped at zero. The limit is reached only when
   * allowed is positive and used is at least allowed: 3 of 3 shows danger colours, and 2 of 3
   * shows primary colours.
   */
  public void updateOrderCount(int count, int limitedQuantity, int limitedProteins) {
    if (cartButton != null) {
      cartButton.setContentDescription(UiKit.t(getContext(), R.string.menu_cart_desc, count));
    }
    if (cartBadge != null) {
      cartBadge.setText(count > 99 ? "99+" : String.valueOf(count));
      cartBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
    // Without a limit pill there is nothing left to update.
    if (limitCounter == null || limitPill == null) return;
    int used = Math.max(0, limitedQuantity);
    int allowed = Math.max(0, limitedProteins);
    boolean atLimit = allowed > 0 && used >= allowed;
    limitCounter.setText("Platos " + used + " / " + allowed);
    limitCounter.setTextColor(atLimit ? UiKit.DANGER_TEXT : UiKit.INK);
    limitPill.setBackground(UiKit.fill(getContext(),
        atLimit ? UiKit.DANGER_SOFT : UiKit.PRIMARY_SOFT, 999));
    limitPill.setContentDescription(used + " platos sujetos al límite de "
        + allowed + ". Las categorías exentas no cuentan.");
  }

  /**
   * Converts dp to pixels with the widget's own context, so it only works once the scaffold is
   * constructed.
   */
  private int dp(int value) {
    return UiKit.dp(getContext(), value);
  }

  /**
   * Category rail adapter. The row whose name equals selected gets a soft background, a 3dp marker
   * bar and bold primary text. The adapter never changes selected; a tap only reports the category
   * name to the listener.
   */
  private static final class CategoryAdapter extends RecyclerView.Adapter<Holder> {
    private final Activity activity;
    private final JSONArray categories;
    private final String selected;
    private final Listener listener;

    CategoryAdapter(Activity activity, JSONArray categories, String selected, Listener listener) {
      this.activity = activity;
      this.categories = categories;
      this.selected = selected;
      this.listener = listener;
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      FrameLayout frame = new FrameLayout(activity);
      frame.setPadding(0, 0, 0, UiKit.dp(activity, 10));
      frame.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 62)));
      return new Holder(frame);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
      // Holders are recycled, so the old row is removed and a fresh one is built on every bind. A
      // null category entry becomes an empty name, which never counts as active unless selected is
      // also empty.
      holder.frame.removeAllViews();
      JSONObject item = categories.optJSONObject(position);
      String category = item == null ? "" : item.optString("name");
      boolean active = category.equals(selected);
      LinearLayout button = new LinearLayout(activity);
      button.setGravity(Gravity.CENTER_VERTICAL);
      button.setPadding(UiKit.dp(activity, 12), 0, UiKit.dp(activity, 12), 0);
      button.setBackground(active ? UiKit.fill(activity, UiKit.PRIMARY_SOFT, 12) : null);
      if (active) {
        View marker = new View(activity);
        marker.setBackground(UiKit.fill(activity, UiKit.PRIMARY, 2));
        LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(
            UiKit.dp(activity, 3), UiKit.dp(activity, 20));
        markerParams.setMarginEnd(UiKit.dp(activity, 10));
        button.addView(marker, markerParams);
      }
      TextView label = UiKit.text(activity, category, 14, active ? UiKit.PRIMARY : UiKit.INK, active);
      button.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
      button.setClickable(true);
      UiKit.addNativeTouchFeedback(button);
      button.setOnClickListener(v -> listener.onCategory(category));
      holder.frame.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override public int getItemCount() { return categories.length(); }
  }

  /**
   * Product grid adapter. It keeps the list it is given and changes it only through replace, so
   * the constructor's filtered list is the one later cleared and refilled.
   */
  private static final class ProductAdapter extends RecyclerView.Adapter<Holder> {
    private final Activity activity;
    private final ArrayList<JSONObject> products;
    private final Listener listener;

    ProductAdapter(Activity activity, ArrayList<JSONObject> products,
        Listener listener) {
      this.activity = activity;
      this.products = products;
      this.listener = listener;
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
      FrameLayout frame = new FrameLayout(activity);
      int padding = UiKit.dp(activity, 7);
      frame.setPadding(padding, 0, padding, UiKit.dp(activity, 14));
      frame.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 308)));
      return new Holder(frame);
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
      holder.frame.removeAllViews();
      // Every bind creates a new card with the quantity returned by the listener at that moment,
      // so rebinding shows current counts.
      JSONObject product = products.get(position);
      int productId = product.optInt("id");
      ProductWidget card = new ProductWidget(activity, product,
          listener.quantityFor(productId), UiKit.PRIMARY);
      holder.frame.addView(card, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      // Finds the grid through the card frame's parent when the tap happens, then reports the
      // first visible position. Each action runs this before its listener call, so an owner that
      // rebuilds the screen can pass the value back as productListPosition.
      Runnable saveListPosition = () -> {
        RecyclerView recyclerView =
            (RecyclerView) holder.frame.getParent();
        GridLayoutManager layoutManager =
            (GridLayoutManager) recyclerView.getLayoutManager();
        listener.onProductListPosition(layoutManager.findFirstVisibleItemPosition());
      };
      card.setActions(() -> {
        saveListPosition.run();
        // The card's quantity is re-read only when the listener reports a change; otherwise the
        // displayed number stays as it was.
        if (listener.onProduct(product)) {
          card.setQuantity(listener.quantityFor(productId));
        }
      }, () -> {
        saveListPosition.run();
        if (listener.onProductDecrease(product)) {
          card.setQuantity(listener.quantityFor(productId));
        }
      }, () -> {
        saveListPosition.run();
        listener.onProductDetails(product);
      });
    }

    /**
     * Clears the adapter's list, then copies the new items in, and redraws every row. The argument
     * must be a separate list, because clearing a shared list first would leave it empty; the
     * search handler always builds a new one.
     */
    void replace(ArrayList<JSONObject> visibleProducts) {
      products.clear();
      products.addAll(visibleProducts);
      notifyDataSetChanged();
    }

    @Override public int getItemCount() { return products.size(); }
  }

  /**
   * Keeps the root frame typed, so binds can clear and refill it directly.
   */
  private static final class Holder extends RecyclerView.ViewHolder {
    final FrameLayout frame;

    Holder(FrameLayout frame) {
      super(frame);
      this.frame = frame;
    }
  }
}
