/*
 * Drives a restaurant tablet through server setup, log-in, sales point, employee, floor plan, menu
 * and cart, each screen built by a ui widget and swapped in by show, which records the screen name
 * and how to rebuild it. Every Odoo request goes through call, which runs it on one worker thread
 * and posts either the result or an error, shown on the current page, back to the main thread. The
 * chosen config, employee, table, order and catalog sit in fields that later screens read.
 * onSaveInstanceState keeps enough of them for restore to reload the order and reopen the same
 * screen.
 */
package com.velvatec.tablet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velvatec.tablet.ui.CartScreenWidget;
import com.velvatec.tablet.ui.DialogWidgets;
import com.velvatec.tablet.ui.EmployeeAuthorizationDialog;
import com.velvatec.tablet.ui.EmployeeScreenWidget;
import com.velvatec.tablet.ui.GuestCountDialog;
import com.velvatec.tablet.ui.L10n;
import com.velvatec.tablet.ui.LoadingScreenWidget;
import com.velvatec.tablet.ui.LoginScreenWidget;
import com.velvatec.tablet.ui.MenuScreenWidget;
import com.velvatec.tablet.ui.MoviScaffold;
import com.velvatec.tablet.ui.ProductOptionsDialog;
import com.velvatec.tablet.ui.SalesPointScreenWidget;
import com.velvatec.tablet.ui.ServerScreenWidget;
import com.velvatec.tablet.ui.StatusBarWidget;
import com.velvatec.tablet.ui.TableScreenWidget;
import com.velvatec.tablet.ui.TableWelcomeScreenWidget;
import com.velvatec.tablet.ui.TopNotice;
import com.velvatec.tablet.ui.UiKit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start: keeps the Odoo session and moves between the screens, running every Odoo call off
 * the main thread and bringing its result back to it. Settings live in the "movi" preferences.
 */
public final class MainActivity extends AppCompatActivity {
    /** The key/value model whose rows OdooClient.uiStrings reads. */
    static final String UI_STRINGS = "oduo.ui.string";

    /**
     * One thread runs the Odoo calls one after another in submission order, so quick taps reach
     * Odoo in the order they were made; fields such as client, points and catalog are assigned
     * inside call bodies on this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private SharedPreferences prefs;
    private LinearLayout root;
    private FrameLayout host;
    private View current;
    private MenuScreenWidget menu;
    /** The screen shown, saved so a recreated activity comes back to it. */
    private String screen = "";
    /**
     * Rebuilds the last screen that was not the loading screen; showError runs it to leave the
     * spinner when a load fails.
     */
    private Runnable lastScreen;
    private OdooClient client;
    private JSONArray points = new JSONArray();
    private JSONObject config, employee, table, order, catalog, selectedLine;
    private JSONArray floors = new JSONArray();
    /**
     * Rows of {name, upper-case short code, full code}, filled by prepareSession for the menu's
     * language picker.
     */
    private String[][] languages = new String[0][];
    /**
     * catalogSignature is the signature the current catalog was loaded for; category is kept by
     * name, not id.
     */
    private String catalogSignature = "", category = "";
    /**
     * iotConnected only reflects whether the sales point has a proxy_url; showCurrent is flipped
     * by the cart's history button.
     */
    private boolean iotConnected, showCurrent = true;
    /**
     * activeCourse is the course that new lines go to; productListPosition keeps the menu list's
     * scroll position across redraws.
     */
    private int floorIndex, productListPosition, activeCourse;
    /** Lines added from the menu that Odoo has not answered yet. */
    private final List<JSONObject> drafts = new ArrayList<>();
    /** Set while the floor plan picks the target table of a move. */
    private Consumer<JSONObject> tablePick;

    /**
     * Like Callable, so Odoo calls and JSONObject.put inside the lambdas may throw checked
     * exceptions that call turns into an error notice.
     */
    private interface Call<T> { T run() throws Exception; }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        prefs = getSharedPreferences("movi", MODE_PRIVATE);
        UiKit.applyTheme(this, prefs.getBoolean("dark_mode", false));
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        host = new FrameLayout(this);
        // Height 0 with weight 1 lets the host fill whatever the status bar that show inserts at
        // index 0 leaves free.
        root.addView(host, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // A saved screen name means the activity was recreated; otherwise a first run with no
        // server URL opens server settings instead of log-in.
        if (state != null && !state.getString("screen", "").isEmpty()) restore(state);
        else if (prefs.getString("server_url", "").isEmpty()) showServer();
        else showLogin();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("screen", screen);
        if (client != null) {
            state.putString("cookie", client.sessionCookie);
            state.putInt("uid", client.uid);
        }
        // String.valueOf writes "null" for an unset field, which json turns back into null on
        // restore.
        state.putString("config", String.valueOf(config));
        state.putString("employee", String.valueOf(employee));
        state.putString("table", String.valueOf(table));
        // Only the order's id is kept; restore reads the order again from Odoo, and 0 means no
        // order was open.
        state.putInt("order", orderId());
        state.putInt("floor", floorIndex);
        state.putString("category", category);
        state.putInt("position", productListPosition);
        state.putInt("course", activeCourse);
    }

    @Override protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    private void restore(Bundle state) {
        screen = state.getString("screen");
        config = json(state.getString("config"));
        employee = json(state.getString("employee"));
        table = json(state.getString("table"));
        floorIndex = state.getInt("floor");
        category = state.getString("category", "");
        productListPosition = state.getInt("position");
        activeCourse = state.getInt("course");
        String cookie = state.getString("cookie", "");
        // Without a session cookie nothing can be reloaded from Odoo, so only the server screen
        // comes back as itself and every other screen falls back to log-in.
        if (screen.equals("server") || screen.equals("login") || cookie.isEmpty()) {
            if (screen.equals("server")) showServer(); else showLogin();
            return;
        }
        // The client is rebuilt from the saved server, database, cookie and uid without a new
        // login call.
        client = new OdooClient(prefs.getString("server_url", ""), prefs.getString("database", ""));
        client.sessionCookie = cookie;
        client.uid = state.getInt("uid");
        int orderId = state.getInt("order");
        String resumed = screen;
        // If the resume fails, showError runs this and lands on log-in rather than the spinner.
        lastScreen = this::showLogin;
        loading();
        call(() -> {
            prepareSession();
            if (resumed.equals("points")) points = client.posConfigs();
            if (orderId > 0) order = client.readOrder(orderId);
            return resumed;
        }, name -> {
            switch (name) {
                case "points": showPoints(); break;
                case "employees": showEmployees(null); break;
                case "tables": openTables(); break;
                case "welcome": showWelcome(); break;
                case "cart": openMenu(true); break;
                // "menu", and any other saved name, reopens the menu.
                default: openMenu(false);
            }
        });
    }

    // ---- plumbing

    /** Runs call on the worker and hands its result to done on the main thread. */
    private <T> void call(Call<T> call, Consumer<T> done) {
        call(call, done, null);
    }

    /** failed, when given, redraws the screen before the error shows on it. */
    private <T> void call(Call<T> call, Consumer<T> done, Runnable failed) {
        worker.execute(() -> {
            try {
                T result = call.run();
                // A result that arrives after the activity is destroyed is dropped instead of
                // touching its views.
                runOnUiThread(() -> { if (!isDestroyed()) done.accept(result); });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    // The redraw comes first so the message lands on the rebuilt page and is not
                    // thrown away with the old one.
                    if (failed != null) failed.run();
                    showError(error);
                });
            }
        });
    }

    /** A failed load goes back to the screen it started from; the message shows on it. */
    private void showError(Exception error) {
        // Exceptions without a message fall back to toString, so the notice is never empty.
        String message = error.getMessage() == null ? error.toString() : error.getMessage();
        // While the spinner shows, the previous screen is rebuilt first, so the error text appears
        // on that page.
        if (current instanceof LoadingScreenWidget && lastScreen != null) lastScreen.run();
        // Only scaffold pages have an error field; other views get just the top notice.
        if (current instanceof MoviScaffold) {
            MoviScaffold page = (MoviScaffold) current;
            page.error.setText(message);
            page.error.setVisibility(View.VISIBLE);
        }
        TopNotice.show(this, message, TopNotice.Tone.ERROR);
    }

    private void show(String name, View view, Runnable rebuild) {
        screen = name;
        current = view;
        // The loading screen never replaces lastScreen, so it keeps pointing at the page the load
        // started from.
        if (!(view instanceof LoadingScreenWidget)) lastScreen = rebuild;
        // After the first call child 0 is the old status bar, so removing it keeps exactly one bar
        // above the host.
        if (root.getChildCount() > 1) root.removeViewAt(0);
        root.addView(new StatusBarWidget(this), 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiKit.dp(this, 32)));
        root.setBackgroundColor(UiKit.BACKGROUND);
        host.removeAllViews();
        host.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void loading() {
        // The screen name stays unchanged, so a save during loading resumes the screen that was
        // shown before.
        show(screen, new LoadingScreenWidget(this), null);
    }

    /**
     * Called from the worker; the update is posted to the main thread and ignored once the spinner
     * has gone.
     */
    private void progress(int percent, String phase) {
        runOnUiThread(() -> {
            if (current instanceof LoadingScreenWidget) ((LoadingScreenWidget) current).update(percent, phase);
        });
    }

    /**
     * Malformed text is treated like a missing value, so a bad saved state restores the field as
     * null.
     */
    private static JSONObject json(String text) {
        try {
            return text == null || text.equals("null") ? null : new JSONObject(text);
        } catch (Exception invalid) {
            return null;
        }
    }

    // ---- server settings and log-in

    private void showServer() {
        String saved = prefs.getString("server_url", "");
        ServerScreenWidget page = new ServerScreenWidget(this, saved,
                () -> { if (prefs.getString("server_url", "").isEmpty()) finish(); else showLogin(); },
                new ServerScreenWidget.Listener() {
                    @Override public void onSave(String url) {
                        if (url.isEmpty()) {
                            showError(new Exception("Introduce la dirección del servidor Odoo."));
                            return;
                        }
                        // The entered URL is checked by listing its databases; the first one
                        // listed becomes the database used from then on.
                        call(() -> OdooClient.databases(url), databases -> {
                            if (databases.isEmpty()) {
                                showError(new Exception("El servidor no tiene ninguna base de datos."));
                                return;
                            }
                            // The normalized URL is stored, so later clients and the server screen
                            // use that form.
                            prefs.edit().putString("server_url", OdooClient.normalize(url))
                                    .putString("database", databases.get(0)).apply();
                            TopNotice.show(MainActivity.this, "Conexión correcta · " + databases.get(0),
                                    TopNotice.Tone.SUCCESS);
                            showLogin();
                        });
                    }

                    // The page is rebuilt so the new theme's colours apply to it.
                    @Override public void onThemeChanged() { showServer(); }
                });
        show("server", page, this::showServer);
    }

    private void showLogin() {
        // Going back to log-in drops the session; the next Odoo call needs a new client from
        // login.
        client = null;
        LoginScreenWidget page = new LoginScreenWidget(this, prefs.getString("user", ""),
                prefs.getString("password", ""), new LoginScreenWidget.Listener() {
                    @Override public void onLogin(String user, String password) { login(user, password); }

                    @Override public void onServerSettings() { showServer(); }
                });
        show("login", page, this::showLogin);
    }

    private void login(String user, String password) {
        // A separate candidate is used so that client is set only after login succeeds.
        OdooClient candidate = new OdooClient(prefs.getString("server_url", ""), prefs.getString("database", ""));
        loading();
        call(() -> {
            progress(10, "Conectando con Odoo");
            candidate.login(user, password);
            // User and password are stored only after a successful login, to prefill the log-in
            // screen next time.
            prefs.edit().putString("user", user).putString("password", password).apply();
            client = candidate;
            prepareSession();
            progress(70, "Cargando puntos de venta");
            return client.posConfigs();
        }, configs -> {
            points = configs;
            showPoints();
        });
    }

    /** The app's language for Odoo's answers, its UI strings and the language picker. */
    private void prepareSession() throws Exception {
        String language = L10n.current(this);
        client.setLanguage(language);
        progress(40, "Cargando idiomas");
        try {
            // A failure to read the strings model does not stop the session: RemoteStrings is set
            // to null, null and the app carries on.
            RemoteStrings.set(language, client.uiStrings(UI_STRINGS, language));
        } catch (Exception missing) {
            RemoteStrings.set(null, null);
        }
        JSONArray records = client.languages();
        languages = new String[records.length()][];
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String code = record.optString("code");
            // Each language record yields its display name, the upper-cased short code from
            // L10n.language, and its full code.
            languages[i] = new String[]{record.optString("name"), L10n.language(code).toUpperCase(), code};
        }
    }

    // ---- sales point, employee, floor plan

    private void showPoints() {
        // Choosing a point makes it the config every later call uses and starts employee selection
        // with nobody selected; back returns to log-in.
        show("points", new SalesPointScreenWidget(this, points, this::showLogin, point -> {
            config = point;
            showEmployees(null);
        }), this::showPoints);
    }

    /** Shown again, the list takes the sessions' current states. */
    private void refreshPoints() {
        call(client::posConfigStatuses, statuses -> {
            // Statuses are matched to points by id; a status with no matching point changes
            // nothing.
            for (int i = 0; i < statuses.length(); i++) {
                JSONObject status = statuses.optJSONObject(i);
                for (int j = 0; j < points.length(); j++) {
                    JSONObject point = points.optJSONObject(j);
                    if (point.optInt("id") != status.optInt("id")) continue;
                    for (String key : new String[]{"current_session_id", "current_session_state", "session_open", "session_state"}) {
                        // opt gives null for a missing key, and put with null removes the key, so
                        // a key absent from the status is removed from the point too.
                        try { point.put(key, status.opt(key)); } catch (Exception ignored) {}
                    }
                }
            }
            showPoints();
        });
    }

    private void showEmployees(JSONObject selected) {
        JSONArray staff = config.optJSONArray("employees");
        // A null selected shows the list; a selected employee shows PIN entry for them, and back
        // from either refreshes the points.
        EmployeeScreenWidget page = new EmployeeScreenWidget(this, staff == null ? new JSONArray() : staff,
                this::refreshPoints, tapped -> {
                    // Employees without a PIN sign in straight away with an empty PIN.
                    if (tapped.optBoolean("has_pin")) showEmployees(tapped);
                    else signIn(tapped, "");
                }, selected, pin -> signIn(selected, pin), () -> showEmployees(null));
        show("employees", page, () -> showEmployees(selected));
    }

    private void signIn(JSONObject who, String pin) {
        call(() -> client.authenticateEmployee(who.optInt("id"), pin), signedIn -> {
            employee = signedIn;
            // Each sign-in starts on the first floor.
            floorIndex = 0;
            openTables();
        }, () -> showEmployees(pin.isEmpty() ? null : who));
    }

    private void openTables() {
        call(() -> {
            JSONObject plan = client.tables(config.optInt("id"));
            // Connected only means the sales point's IoT config has a non-empty proxy_url; no
            // request goes to the box itself.
            iotConnected = !client.iotConfig(config.optInt("id")).optString("proxy_url").isEmpty();
            return plan.getJSONArray("floors");
        }, loaded -> {
            floors = loaded;
            StatusBarWidget.setIotConnected(iotConnected);
            showTables();
        });
    }

    private void showTables() {
        // Clamps the saved floor index when the plan now has fewer floors.
        if (floorIndex >= floors.length()) floorIndex = 0;
        // During a table pick, back cancels the pick and returns to the cart instead of the
        // employee list.
        Runnable back = tablePick == null ? () -> showEmployees(null) : () -> { tablePick = null; showCart(); };
        TableScreenWidget page = new TableScreenWidget(this, floors, floorIndex,
                employee == null ? "" : employee.optString("name"), iotConnected, back,
                new TableScreenWidget.Listener() {
                    @Override public void onFloor(int index) {
                        floorIndex = index;
                        showTables();
                    }

                    @Override public void onTable(JSONObject tapped) {
                        if (tablePick != null) {
                            // The pick is cleared before it runs, so a later tap opens tables
                            // normally again.
                            Consumer<JSONObject> pick = tablePick;
                            tablePick = null;
                            pick.accept(tapped);
                        } else if (tapped.optBoolean("occupied")) {
                            call(() -> client.orderForTable(config.optInt("id"), tapped.optInt("id")),
                                    found -> enterTable(tapped, found));
                        } else {
                            GuestCountDialog.show(MainActivity.this, guests -> call(() -> client.openOrder(
                                    config.optInt("id"), tapped.optInt("id"), guests, employee.optInt("id")),
                                    opened -> enterTable(tapped, opened)));
                        }
                    }
                });
        show("tables", page, this::showTables);
    }

    private void enterTable(JSONObject tapped, JSONObject opened) {
        table = tapped;
        order = opened;
        // Drafts, selection, course and scroll position belong to the previous order, so they
        // start over for the new table.
        drafts.clear();
        selectedLine = null;
        activeCourse = 0;
        productListPosition = 0;
        showWelcome();
    }

    private void showWelcome() {
        show("welcome", new TableWelcomeScreenWidget(this, table.optInt("number"), null,
                this::openTables, () -> openMenu(false)), this::showWelcome);
    }

    // ---- menu

    /** Loads the catalog when Odoo's signature of it changed, then shows the menu or the cart. */
    private void openMenu(boolean cart) {
        call(() -> {
            // The signature is fetched on every open; the full catalog is fetched only on the
            // first open or when the signature differs.
            String signature = client.productCatalogSignature();
            if (catalog == null || !signature.equals(catalogSignature)) {
                // The spinner appears only when a reload is needed, and is posted because this
                // code runs on the worker.
                runOnUiThread(this::loading);
                progress(50, "Cargando la carta");
                catalog = client.catalog();
                catalogSignature = signature;
            }
            return catalog;
        }, loaded -> {
            if (cart) showCart(); else showMenu();
        });
    }

    private void showMenu() {
        JSONArray categories = catalog.optJSONArray("categories");
        // Names follow the language, so a category not in this catalog falls back to the first.
        boolean known = false;
        // Every name is compared, so the category is known if any entry matches it.
        for (int i = 0; i < categories.length(); i++) known |= categories.optJSONObject(i).optString("name").equals(category);
        if (!known && categories.length() > 0) category = categories.optJSONObject(0).optString("name");
        MenuScreenWidget page = new MenuScreenWidget(this, table.optInt("number"), iotConnected, activeCourse,
                courses().size(), categories, catalog.optJSONArray("products"), category, unsentUnits(),
                limitedUnits(), limit(), productListPosition, L10n.current(this), languages,
                new MenuScreenWidget.Listener() {
                    @Override public void onCategory(String name) {
                        category = name;
                        productListPosition = 0;
                        showMenu();
                    }

                    @Override public boolean onProduct(JSONObject product) {
                        // Combos take precedence over attributes; a dialog adds the line later, so
                        // false reports that nothing was added yet.
                        if (product.optJSONArray("combos").length() > 0) {
                            ProductOptionsDialog.combo(MainActivity.this, product, product.optJSONArray("combos"),
                                    choice -> addLine(product, choice));
                            return false;
                        }
                        if (product.optJSONArray("attributes").length() > 0) {
                            ProductOptionsDialog.attributes(MainActivity.this, product,
                                    product.optJSONArray("attributes"), choice -> addLine(product, choice));
                            return false;
                        }
                        return addLine(product, new JSONObject());
                    }

                    @Override public boolean onProductDecrease(JSONObject product) {
                        JSONObject line = null;
                        // The loop keeps overwriting, so the last unsent line of the product is
                        // the one decreased.
                        for (JSONObject candidate : lines()) {
                            if (candidate.optInt("product_id") == product.optInt("id") && !candidate.optBoolean("printed")) line = candidate;
                        }
                        // A draft has no Odoo id yet, so it cannot be decreased until Odoo
                        // answers.
                        if (line == null || line.optBoolean("_local_draft")) return false;
                        changeQuantity(line, -1);
                        return true;
                    }

                    @Override public void onProductDetails(JSONObject product) {
                        // Products with choices open their choice dialog, which already shows the
                        // details.
                        if (product.optJSONArray("combos").length() > 0 || product.optJSONArray("attributes").length() > 0) {
                            onProduct(product);
                        } else {
                            ProductOptionsDialog.details(MainActivity.this, product, choice -> addLine(product, choice));
                        }
                    }

                    @Override public void onProductListPosition(int position) { productListPosition = position; }

                    @Override public int quantityFor(int productId) {
                        // Counts unsent units of this product, drafts included, for the badge on
                        // its card.
                        return unsentUnits(line -> line.optInt("product_id") == productId);
                    }

                    @Override public int colorFor(String name) { return UiKit.PRIMARY; }

                    @Override public void onTables() { openTables(); }

                    @Override public void onCart() { showCart(); }

                    @Override public void onCourse(int course) { activeCourse = course; }

                    // A new course is added in Odoo first, then the menu is drawn with it
                    // selected.
                    @Override public void onAddCourse() { addCourse(MainActivity.this::showMenu); }
                });
        menu = page;
        show("menu", page, this::showMenu);
    }

    /**
     * Adds a line as a local draft at once and to Odoo in the background. A line past the
     * per-guest limit is refused with a notice.
     */
    private boolean addLine(JSONObject product, JSONObject choice) {
        // Only dialogs set _quantity; a plain tap passes an empty choice and adds 1, and values
        // below 1 become 1.
        int quantity = Math.max(1, choice.optInt("_quantity", 1));
        // The limit is checked before the draft is made, so a refused line never shows.
        if (!withinLimit(product.optInt("id"), quantity)) return false;
        JSONObject draft = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            // The draft has the fields lines and unsentUnits read, so it counts and shows at once;
            // _local_draft keeps it from being decreased.
            draft.put("_local_draft", true).put("product_id", product.optInt("id")).put("name", product.optString("name"))
                    .put("quantity", quantity).put("price_unit", product.optDouble("price")).put("printed", false)
                    .put("subtotal", product.optDouble("price") * quantity)
                    .put("course", activeCourse).put("_options_text", choice.optString("_options_text"));
            // optJSONArray gives null when the choice has no such array, and put with null leaves
            // the key out, so plain products send neither key.
            request.put("product_id", product.optInt("id")).put("quantity", quantity).put("course", activeCourse)
                    .put("attribute_value_ids", choice.optJSONArray("attribute_value_ids"))
                    .put("combo_items", choice.optJSONArray("combo_items"));
        } catch (Exception ignored) {
            // JSONObject.put only throws on non-finite numbers.
        }
        drafts.add(draft);
        refreshCounts();
        // The order id is taken now, on the main thread, before the worker runs.
        int orderId = orderId();
        call(() -> {
            try {
                return client.addOrderLine(orderId, request);
            } finally {
                // The removal is posted whether the call succeeds or fails; on success it is
                // queued before call posts the result, so the draft is gone by the time order
                // holds the real line.
                runOnUiThread(() -> drafts.remove(draft));
            }
        }, updated -> {
            order = updated;
            refreshCounts();
            // A choice from a dialog changed no card yet, so the menu is drawn again.
            if (choice.has("_quantity") && screen.equals("menu")) showMenu();
        });
        return true;
    }

    private void refreshCounts() {
        // Counts are pushed only to the menu that is showing; other screens read them when drawn.
        if (screen.equals("menu") && menu != null) menu.updateOrderCount(unsentUnits(), limitedUnits(), limit());
    }

    private boolean withinLimit(int productId, int added) {
        int limit = limit();
        // A limit of 0 means none, and exempt products always pass. Example: 3 per guest with 2
        // guests gives 6; 5 limited units plus 2 more makes 7, so the line is refused.
        if (limit <= 0 || exempt(productId) || limitedUnits() + added <= limit) return true;
        TopNotice.show(this, "Máximo " + config.optInt("oduo_max_items_per_guest") + " productos por comensal ("
                + limit + " para esta mesa). Las categorías exentas no cuentan.", TopNotice.Tone.WARNING);
        return false;
    }

    /** oduo_max_items_per_guest × guests; 0 when the sales point sets no limit. */
    private int limit() {
        // A missing or negative per-guest value gives 0, and a guest count under 1 counts as 1.
        return Math.max(0, config.optInt("oduo_max_items_per_guest")) * Math.max(1, order.optInt("guest_count", 1));
    }

    private int limitedUnits() {
        return unsentUnits(line -> !exempt(line.optInt("product_id")));
    }

    /** A product in a category with oduo_order_limit_exempt does not count toward the limit. */
    private boolean exempt(int productId) {
        // A product missing from the catalog is never exempt.
        JSONObject product = product(productId);
        JSONArray ids = product == null ? null : product.optJSONArray("category_ids");
        JSONArray categories = catalog.optJSONArray("categories");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (int j = 0; j < categories.length(); j++) {
                JSONObject category = categories.optJSONObject(j);
                if (category.optInt("id") == ids.optInt(i) && category.optBoolean("oduo_order_limit_exempt")) return true;
            }
        }
        return false;
    }

    private JSONObject product(int productId) {
        JSONArray products = catalog.optJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.optJSONObject(i).optInt("id") == productId) return products.optJSONObject(i);
        }
        return null;
    }

    private List<JSONObject> lines() {
        List<JSONObject> result = new ArrayList<>();
        JSONArray lines = order == null ? null : order.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) result.add(lines.optJSONObject(i));
        // Odoo's lines come first and the drafts after them.
        result.addAll(drafts);
        return result;
    }

    private int unsentUnits() {
        return unsentUnits(line -> true);
    }

    /** The units of the lines not sent yet, drafts included, that counted accepts. */
    private int unsentUnits(Predicate<JSONObject> counted) {
        double units = 0;
        for (JSONObject line : lines()) {
            // Printed lines are left out and a missing quantity counts as 1; the sum is rounded,
            // so 0.5 + 0.5 + 1 gives 2.
            if (!line.optBoolean("printed") && counted.test(line)) units += line.optDouble("quantity", 1);
        }
        return (int) Math.round(units);
    }

    private List<JSONObject> courses() {
        List<JSONObject> result = new ArrayList<>();
        JSONArray courses = order == null ? null : order.optJSONArray("courses");
        for (int i = 0; courses != null && i < courses.length(); i++) {
            // Courses flagged oduo_is_sin_curso are skipped, so course counts shown to staff cover
            // only real courses.
            if (!courses.optJSONObject(i).optBoolean("oduo_is_sin_curso")) result.add(courses.optJSONObject(i));
        }
        return result;
    }

    private int orderId() {
        return order == null ? 0 : order.optInt("id");
    }

    private void addCourse(Runnable then) {
        int orderId = orderId();
        call(() -> client.addCourse(orderId), updated -> {
            order = updated;
            // activeCourse moves up to the highest course index in the updated order and never
            // down.
            for (JSONObject course : courses()) activeCourse = Math.max(activeCourse, course.optInt("index"));
            then.run();
        });
    }

    /** A quantity step: updateOrderLine, or deleteOrderLine when it reaches 0. */
    private void changeQuantity(JSONObject line, int delta) {
        // From quantity 2 a step of -1 gives 1 and an update; from 1 it gives 0 and a delete.
        int quantity = (int) Math.round(line.optDouble("quantity", 1)) + delta;
        if (delta > 0 && !withinLimit(line.optInt("product_id"), delta)) return;
        int orderId = orderId(), lineId = line.optInt("id");
        // The line's quantity changes on the spot, floored at 0, so counts update before Odoo
        // answers; the reply then replaces the whole order.
        try { line.put("quantity", Math.max(0, quantity)); } catch (Exception ignored) {}
        refreshCounts();
        orderCall(() -> quantity <= 0 ? client.deleteOrderLine(orderId, lineId)
                : client.updateOrderLine(orderId, lineId, new JSONObject().put("quantity", quantity)));
    }

    /** Runs an order change and shows its result where the change was made. */
    private void orderCall(Call<JSONObject> change) {
        call(change, updated -> {
            order = updated;
            // The selection is looked up again by id in the new order, and becomes null when its
            // line was deleted.
            if (selectedLine != null) selectedLine = line(selectedLine.optInt("id"));
            if (screen.equals("cart")) showCart(); else refreshCounts();
        });
    }

    private JSONObject line(int lineId) {
        for (JSONObject line : lines()) if (line.optInt("id") == lineId) return line;
        return null;
    }

    // ---- cart

    private void showCart() {
        // The remaining cooldown in seconds comes from when the order was last sent and the sales
        // point's cooldown minutes.
        int cooldown = config.optInt("oduo_order_cooldown_minutes");
        long retryAfter = OdooClient.cooldownRemainingSeconds(order.optString("oduo_sent_at"), cooldown);
        CartScreenWidget page = new CartScreenWidget(this, table.optInt("number"), order.optInt("guest_count", 1),
                // No course is passed to fire: sendOrder only fires a course that still has unsent
                // lines, and with unsent lines the cart offers "Enviar a cocina" instead.
                lines(), order, selectedLine, courses().size(), activeCourse, null, order.optString("note", ""),
                showCurrent, retryAfter, new CartScreenWidget.Listener() {
                    @Override public void onBack() { showMenu(); }

                    @Override public void onTool(int tool) { cartTool(tool); }

                    @Override public void onAddCourse() { addCourse(MainActivity.this::showCart); }

                    @Override public void onSend(boolean currentShown) { send(); }

                    @Override public void onCourse(int course) {
                        activeCourse = course;
                        showCart();
                    }

                    @Override public void onLine(JSONObject line) {
                        selectedLine = line;
                        showCart();
                    }

                    @Override public void onHistory() {
                        showCurrent = !showCurrent;
                        showCart();
                    }

                    @Override public void onEdit(JSONObject line) { editLine(line); }

                    @Override public void onDelete(JSONObject line) {
                        int orderId = orderId();
                        orderCall(() -> client.deleteOrderLine(orderId, line.optInt("id")));
                    }

                    @Override public void onQuantityChange(JSONObject line, int delta) { changeQuantity(line, delta); }

                    @Override public void onChangeCourse(JSONObject line) {
                        DialogWidgets.number(MainActivity.this, "Curso", line.optInt("course"), value -> {
                            int orderId = orderId();
                            orderCall(() -> client.updateOrderLine(orderId, line.optInt("id"),
                                    new JSONObject().put("course", (int) Math.round(value))));
                        });
                    }

                    @Override public void onClear() {
                        int orderId = orderId();
                        List<JSONObject> unsent = new ArrayList<>();
                        // Only unsent lines with an Odoo id are cleared; drafts still waiting for
                        // Odoo are left out.
                        for (JSONObject line : lines()) if (!line.optBoolean("printed") && line.has("id")) unsent.add(line);
                        orderCall(() -> {
                            JSONObject updated = order;
                            // Lines are deleted one by one, and the result is the order after the
                            // last delete, or the current order when nothing was unsent.
                            for (JSONObject line : unsent) updated = client.deleteOrderLine(orderId, line.optInt("id"));
                            return updated;
                        });
                    }
                });
        show("cart", page, this::showCart);
    }

    /** The tools: 0 pre-bill, 1 change table, 2 discount, 3 order note, 4 kitchen note, 5 move dishes. */
    private void cartTool(int tool) {
        int orderId = orderId();
        JSONObject line = selectedLine;
        // Discount, kitchen note and moving dishes act on one line, so they need a selected line.
        if ((tool == 2 || tool == 4 || tool == 5) && line == null) {
            TopNotice.show(this, "Selecciona primero una línea del pedido.", TopNotice.Tone.WARNING);
            return;
        }
        switch (tool) {
            case 0:
                call(() -> client.markPrebill(orderId), updated -> {
                    order = updated;
                    TopNotice.show(this, "Pre-cuenta impresa", TopNotice.Tone.SUCCESS);
                });
                break;
            case 1:
                // Changing table moves the whole order, and the cart then belongs to the target
                // table.
                pickTable(target -> call(() -> client.moveOrder(orderId, target.optInt("id")),
                        moved -> { table = target; order = moved; showCart(); }));
                break;
            case 2:
                DialogWidgets.number(this, "Descuento (%)", line.optDouble("discount"), value -> orderCall(() ->
                        client.updateOrderLine(orderId, line.optInt("id"), new JSONObject().put("discount", value))));
                break;
            case 3:
                DialogWidgets.note(this, "Nota del pedido", "Se imprime con la comanda.", order.optString("note", ""),
                        note -> orderCall(() -> client.updateOrderNote(orderId, note)));
                break;
            case 4:
                DialogWidgets.note(this, "Nota de cocina", line.optString("name"), line.optString("kitchen_note", ""),
                        note -> orderCall(() -> client.updateOrderLine(orderId, line.optInt("id"),
                                new JSONObject().put("kitchen_note", note))));
                break;
            default:
                // The selected line is split off to the target table; that table's order is then
                // read and shown in its place.
                pickTable(target -> call(() -> {
                    client.splitOrder(orderId, new JSONArray().put(new JSONObject().put("line_id", line.optInt("id"))),
                            target.optInt("id"));
                    return client.orderForTable(config.optInt("id"), target.optInt("id"));
                }, moved -> { table = target; order = moved; selectedLine = null; showCart(); }));
        }
    }

    private void pickTable(Consumer<JSONObject> pick) {
        // Set before the floor plan opens, so showTables sends the next table tap to this pick.
        tablePick = pick;
        openTables();
        TopNotice.show(this, "Elige la mesa de destino", TopNotice.Tone.INFO);
    }

    /** Edits the line's options or quantity; a combo's new choice replaces its line. */
    private void editLine(JSONObject line) {
        JSONObject product = product(line.optInt("product_id"));
        // A line whose product is not in the catalog cannot be edited.
        if (product == null) return;
        int orderId = orderId(), lineId = line.optInt("id");
        int quantity = (int) Math.round(line.optDouble("quantity", 1));
        if (product.optJSONArray("combos").length() > 0) {
            ProductOptionsDialog.comboForEdit(this, product, product.optJSONArray("combos"),
                    line.optJSONArray("_combo_items"), quantity, choice -> orderCall(() -> {
                        // A combo is replaced: the old line is deleted and a new one added in the
                        // same course, so it gets a new id.
                        client.deleteOrderLine(orderId, lineId);
                        return client.addOrderLine(orderId, new JSONObject().put("product_id", product.optInt("id"))
                                .put("quantity", choice.optInt("_quantity", 1)).put("course", line.optInt("course"))
                                .put("combo_items", choice.optJSONArray("combo_items")));
                    }));
        } else if (product.optJSONArray("attributes").length() > 0) {
            ProductOptionsDialog.attributesForEdit(this, product, product.optJSONArray("attributes"),
                    line.optJSONArray("attribute_value_ids"), quantity, choice -> orderCall(() ->
                            client.updateOrderLine(orderId, lineId, new JSONObject()
                                    .put("quantity", choice.optInt("_quantity", 1))
                                    .put("attribute_value_ids", choice.has("attribute_value_ids")
                                            ? choice.optJSONArray("attribute_value_ids") : new JSONArray()))));
        } else {
            ProductOptionsDialog.detailsForEdit(this, product, quantity, choice -> orderCall(() ->
                    client.updateOrderLine(orderId, lineId, new JSONObject().put("quantity", choice.optInt("_quantity", 1)))));
        }
    }

    /** Staff authorise the send; the kitchen tickets go through the IoT box of the sales point. */
    private void send() {
        int orderId = orderId(), configId = config.optInt("id");
        // Always the same directory, so a retried send finds the printers that already printed.
        File journal = new File(getFilesDir(), "kitchen-dispatch");
        EmployeeAuthorizationDialog.show(this, config.optJSONArray("employees"), (who, pin) -> call(() -> {
            // The chosen employee is authenticated first, so if that call throws, neither the IoT
            // config nor the order is touched.
            client.authenticateEmployee(who.optInt("id"), pin);
            JSONObject iot = client.iotConfig(configId);
            return client.sendOrder(orderId, null, iot, new IotBoxClient(iot.optString("proxy_url")),
                    new KitchenDispatchJournal(journal));
        }, sent -> {
            order = sent;
            selectedLine = null;
            TopNotice.show(this, "Pedido enviado a cocina", TopNotice.Tone.SUCCESS);
            showCart();
        }));
    }
}
