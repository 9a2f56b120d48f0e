/*
 * Drives a restaurant point-of-sale tablet against an Odoo server over JSON-RPC: it reads POS
 * configurations, the catalog, floors and tables, and it creates, changes, moves, splits and sends
 * table orders to kitchen printers. Every server call goes through rpc, which posts a JSON-RPC
 * payload with the captured session cookie; callKw wraps model methods, and searchRead,
 * readRecords, create, write, unlink and fields build on it. The instance shares state across
 * calls: sessionCookie and uid from login, sessionLanguage sent as the context language on reads,
 * and the request counter. Methods that add, change or delete lines recompute the order totals,
 * notify POS synchronisation and return the order as rebuilt by readOrder.
 */
package com.velvatec.tablet;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance holds the per-server session. sessionLanguage is volatile so a language set on one
 * thread is seen by others. requestId and sessionCookie are ordinary fields that each rpc call
 * reads and updates.
 */
public final class OdooClient {
    /**
     * Already normalized and free of trailing slashes, so paths such as "/web/dataset/call_kw/..."
     * can be appended directly.
     */
    public final String baseUrl;
    public final String database;
    /**
     * Stays 0 until login succeeds. openOrder writes it as user_id on new orders.
     */
    public int uid;
    /**
     * Holds only the "session_id=..." pair found by captureSessionCookie. While it is empty, rpc
     * sends no Cookie header. catalog also copies it into every product so images can be fetched
     * with the same session.
     */
    public String sessionCookie = "";
    /**
     * Defaults to "es_ES" until login reads the user's context language or setLanguage replaces
     * it. It is sent as the context "lang" on reads and picks the Spanish or English kitchen
     * ticket labels in sendOrder.
     */
    private volatile String sessionLanguage = "es_ES";
    /**
     * JSON-RPC request id, post-incremented by rpc, so the first request carries 1.
     */
    private long requestId = 1;

    /**
     * A null database becomes "". databases() relies on this to list databases before any database
     * is chosen.
     */
    public OdooClient(String baseUrl, String database) {
        this.baseUrl = normalize(baseUrl);
        this.database = database == null ? "" : database.trim();
    }

    public static String normalize(String value) {
        String clean = value == null ? "" : value.trim();
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
            clean = "https://" + clean;
        }
        try {
            URL url = new URL(clean);
            String path = url.getPath();
            // Markers are tried in this order, and the path is cut at the first one that matches
            // anywhere. "/odoo/pos" therefore matches "/pos" at index 5 and keeps "/odoo".
            for (String marker : new String[]{"/web", "/pos", "/odoo"}) {
                int index = path.indexOf(marker);
                if (index >= 0) {
                    path = path.substring(0, index);
                    break;
                }
            }
            // Removes trailing slashes so callers can append "/web/..." without doubling "/".
            path = path.replaceAll("/+$", "");
            // getAuthority keeps any port, which is why it is used instead of getHost.
            return url.getProtocol() + "://" + url.getAuthority() + path;
        } catch (Exception ignored) {
            // If the text cannot be parsed as a URL, the scheme-prefixed text is returned with
            // only its trailing slashes removed, and the markers are not applied.
            return clean.replaceAll("/+$", "");
        }
    }

    /**
     * Uses a throwaway client with no database. The response can be a bare array or an object
     * holding "databases", and asArray accepts both. A missing or other-shaped result gives an
     * empty list.
     */
    public static List<String> databases(String url) throws Exception {
        // Because this client is local, any session cookie the server sets here is not carried
        // over to the caller's client.
        OdooClient client = new OdooClient(url, "");
        JSONObject response = client.rpc("/web/database/list", new JSONObject());
        JSONArray values = asArray(response.opt("result"));
        List<String> result = new ArrayList<>();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) result.add(values.getString(i));
        }
        return result;
    }

    /**
     * Authenticates against the configured database with /web/session/authenticate. rpc captures
     * the session cookie from the response, so later model calls on this instance run in that
     * session. It returns the raw authentication result for the caller to inspect.
     */
    public JSONObject login(String username, String password) throws Exception {
        JSONObject params = new JSONObject()
                .put("db", database)
                .put("login", username)
                .put("password", password);
        JSONObject response = rpc("/web/session/authenticate", params);
        JSONObject result = response.optJSONObject("result");
        // A missing result or a uid of 0 or below counts as a failed login and raises an
        // IOException before any state changes.
        if (result == null || result.optInt("uid") <= 0) {
            throw new IOException("Usuario o contraseña de Odoo incorrectos.");
        }
        // uid is set only after the check above, so a failed login leaves the earlier uid in
        // place.
        uid = result.optInt("uid");
        JSONObject userContext = result.optJSONObject("user_context");
        // Some server responses put the context under "user_context" and others under "context".
        // The first non-null one is used.
        if (userContext == null) userContext = result.optJSONObject("context");
        String language = userContext == null ? "" : cleanFalse(userContext.opt("lang"));
        // cleanFalse turns Odoo's false or a missing lang into "", which keeps the current
        // language instead of blanking it.
        if (!language.isEmpty()) sessionLanguage = language;
        return result;
    }

    /**
     * Returns the language sent as context on reads. It starts at "es_ES" and changes only through
     * login or setLanguage.
     */
    public String language() {
        return sessionLanguage;
    }

    /**
     * Null, blank, "false" and "null" are ignored, so the previous language survives bad input.
     */
    public void setLanguage(String language) {
        String clean = cleanFalse(language);
        if (!clean.isEmpty()) sessionLanguage = clean;
    }

    /**
     * Reads only active res.lang records, ordered by name, with their code, name and ISO code.
     */
    public JSONArray languages() throws Exception {
        JSONArray domain = new JSONArray()
                .put(new JSONArray().put("active").put("=").put(true));
        JSONArray fields = new JSONArray()
                .put("code").put("name").put("iso_code");
        return searchRead("res.lang", domain, fields, "name asc");
    }

    /**
     * Reads every key/value row from the model named by source, with an empty domain and limit 0,
     * which requests all rows. The row values are asked for in the given language, falling back to
     * the session language when that argument is blank.
     */
    public JSONObject uiStrings(String source, String language) throws Exception {
        // An empty or null model name returns null without a request, the same value returned for
        // an unusable result.
        if (source == null || source.isEmpty()) return null;
        JSONObject kwargs = new JSONObject()
                .put("fields", new JSONArray().put("key").put("value"))
                .put("limit", 0)
                .put("context", new JSONObject().put("lang",
                        cleanFalse(language).isEmpty() ? sessionLanguage : language));
        // args is [[]]: a single empty domain, so no rows are filtered out.
        Object result = callKw(source, "search_read",
                new JSONArray().put(new JSONArray()), kwargs);
        // Any non-array result, such as an unknown model answered without a JSON-RPC error, gives
        // null instead of throwing.
        if (!(result instanceof JSONArray)) return null;
        JSONArray rows = (JSONArray) result;
        JSONObject strings = new JSONObject();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String key = cleanFalse(row.opt("key"));
            String translated = cleanFalse(row.opt("value"));
            // Rows whose key or value is blank or false are dropped. A repeated key keeps the last
            // row's value.
            if (!key.isEmpty() && !translated.isEmpty()) strings.put(key, translated);
        }
        return strings;
    }

    /**
     * Lists POS configurations with their live session state and assigned employees. It asks
     * fields_get first so only fields this server defines are requested, which lets the custom and
     * version-specific names be absent. Each configuration then triggers its own employees() call,
     * and so its own fields_get, read and search requests.
     */
    public JSONArray posConfigs() throws Exception {
        // The field map decides which names survive in available(); requesting an unknown field
        // would make the read fail.
        JSONObject fields = fields("pos.config");
        JSONArray selected = available(fields,
                "id", "name", "current_session_id", "current_session_state",
                "company_id", "pricelist_id", "currency_id", "floor_ids",
                "printer_ids", "iot_device_ids",
                "minimal_employee_ids", "basic_employee_ids", "advanced_employee_ids",
                "iface_printbill", "iface_splitbill", "iface_tax_included",
                "oduo_max_items_per_guest", "oduo_order_cooldown_minutes");
        // An empty domain returns all configurations, sorted by name.
        JSONArray result = searchRead("pos.config", new JSONArray(), selected, "name asc");
        // Active sessions are fetched once and shared by every configuration, instead of once per
        // configuration.
        Map<Integer, JSONObject> activeSessions = activePosSessions();
        for (int i = 0; i < result.length(); i++) {
            JSONObject config = result.optJSONObject(i);
            if (config == null) continue;
            // The same employee array is stored under both "employees" and "employee_ids".
            JSONArray configured = employees(config.optInt("id"));
            // Overwrites whatever session fields the read returned with the state derived from
            // activeSessions, so both listings report the same open or closed state.
            decoratePosSessionState(config, activeSessions)
                    .put("employees", configured)
                    .put("employee_ids", configured);
        }
        return result;
    }

    /**
     * A lighter version of posConfigs that fetches only id, name and session fields and skips
     * employees, to refresh open or closed state.
     */
    public JSONArray posConfigStatuses() throws Exception {
        JSONArray fields = new JSONArray()
                .put("id").put("name").put("current_session_id").put("current_session_state");
        JSONArray configs = searchRead("pos.config", new JSONArray(), fields, "name asc");
        Map<Integer, JSONObject> activeSessions = activePosSessions();
        for (int i = 0; i < configs.length(); i++) {
            JSONObject config = configs.optJSONObject(i);
            if (config == null) continue;
            decoratePosSessionState(config, activeSessions);
        }
        return configs;
    }

    /**
     * Maps a configuration id to its newest open session. Only sessions in state "opening_control"
     * or "opened" count, and requireOpenSession and the listings rely on that.
     */
    private Map<Integer, JSONObject> activePosSessions() throws Exception {
        // A session still in opening control counts as open here, just like a fully opened one.
        JSONArray states = new JSONArray().put("opening_control").put("opened");
        JSONArray domain = new JSONArray()
                .put(new JSONArray().put("state").put("in").put(states));
        JSONArray sessions = searchRead("pos.session", domain,
                new JSONArray().put("id").put("name").put("config_id").put("state"), "id desc");
        Map<Integer, JSONObject> result = new HashMap<>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.optJSONObject(i);
            if (session == null) continue;
            // config_id arrives as an [id, name] pair. A false value gives 0 and is skipped below.
            int configId = many2oneId(session.opt("config_id"));
            // Sessions come in "id desc" order, so the first one seen for a configuration is its
            // newest. Example: sessions 12 and 9 both for configuration 3 leave 12 in the map.
            if (configId > 0 && !result.containsKey(configId)) result.put(configId, session);
        }
        return result;
    }

    /**
     * Writes four session fields onto config in place and returns the same object for chaining.
     */
    private static JSONObject decoratePosSessionState(JSONObject config,
                                                      Map<Integer, JSONObject> activeSessions) throws Exception {
        // A configuration with no entry in the map is reported closed, whatever the server's own
        // current_session_state says.
        JSONObject session = activeSessions.get(config.optInt("id"));
        boolean open = session != null;
        // An open session without a state string is reported as "opened". A closed one always
        // reads "closed".
        String state = open ? session.optString("state", "opened") : "closed";
        // current_session_id takes Odoo's many2one shape: [id, name] when open, false when closed.
        // The state is repeated under both current_session_state and session_state.
        return config
                .put("current_session_id", open
                        ? new JSONArray().put(session.optInt("id")).put(session.optString("name"))
                        : false)
                .put("current_session_state", state)
                .put("session_open", open)
                .put("session_state", state);
    }

    /**
     * Builds the tablet catalog in bulk. It reads categories and sellable products, gathers every
     * related id across all products, reads each related model once (allergens, tags, attribute
     * lines then their values, combos then their items), and assembles one enriched JSON object
     * per product. Related records are looked up by id from maps, so any id the server did not
     * return is skipped instead of failing.
     */
    public JSONObject catalog() throws Exception {
        // Optional category fields such as oduo_order_limit_exempt are requested only when this
        // server defines them.
        JSONObject categoryFields = fields("pos.category");
        JSONArray categorySelected = available(categoryFields,
                "id", "name", "color", "sequence", "parent_id", "oduo_order_limit_exempt");
        JSONArray categories = searchRead("pos.category", new JSONArray(),
                categorySelected, "sequence asc, name asc");
        JSONObject productFields = fields("product.product");
        JSONArray selected = available(productFields,
                "id", "name", "display_name", "default_code", "lst_price", "description_sale",
                "pos_description", "available_in_pos", "sale_ok", "pos_categ_ids", "pos_categ_id",
                "write_date", "barcode",
                "default_course", "taxes_id",
                "oduo_allergen_ids", "oduo_tag_ids", "product_tag_ids",
                "product_tmpl_id", "attribute_line_ids", "combo_ids",
                "has_configurable_attributes");
        // The domain is built from whichever availability flag exists. With neither flag present
        // it stays empty and every product is returned.
        JSONArray domain = new JSONArray();
        // available_in_pos wins over sale_ok when both exist, so POS availability decides what the
        // tablet lists.
        if (productFields.has("available_in_pos")) {
            domain.put(new JSONArray().put("available_in_pos").put("=").put(true));
        } else if (productFields.has("sale_ok")) {
            domain.put(new JSONArray().put("sale_ok").put("=").put(true));
        }
        // Products are read in id order, which fixes the order of the output array.
        JSONArray rawProducts = searchRead("product.product", domain, selected, "id asc");

        // Sets deduplicate ids shared by many products, so each related record is requested once.
        Set<Integer> allergenIds = new HashSet<>();
        Set<Integer> oduoTagIds = new HashSet<>();
        Set<Integer> productTagIds = new HashSet<>();
        Set<Integer> attributeLineIds = new HashSet<>();
        Set<Integer> comboIds = new HashSet<>();
        for (int i = 0; i < rawProducts.length(); i++) {
            JSONObject raw = rawProducts.optJSONObject(i);
            if (raw == null) continue;
            collectIds(raw.optJSONArray("oduo_allergen_ids"), allergenIds);
            collectIds(raw.optJSONArray("oduo_tag_ids"), oduoTagIds);
            collectIds(raw.optJSONArray("product_tag_ids"), productTagIds);
            collectIds(raw.optJSONArray("attribute_line_ids"), attributeLineIds);
            collectIds(raw.optJSONArray("combo_ids"), comboIds);
        }

        // relatedRecords reads only fields the model defines and returns an empty map without a
        // request when no product referenced the model.
        Map<Integer, JSONObject> allergens = relatedRecords("oduo.allergen", allergenIds);
        Map<Integer, JSONObject> oduoTags = relatedRecords("oduo.tag", oduoTagIds);
        Map<Integer, JSONObject> productTags = relatedRecords("product.tag", productTagIds);

        // Attribute values and combo items can only be read after their parent records, since
        // their ids come from the parents' fields.
        Map<Integer, JSONObject> attributeLines = new HashMap<>();
        Map<Integer, JSONObject> attributeValues = new HashMap<>();
        Map<Integer, JSONObject> combos = new HashMap<>();
        Map<Integer, JSONObject> comboItems = new HashMap<>();
        Set<Integer> valueIds = new HashSet<>();
        Set<Integer> comboItemIds = new HashSet<>();

        // Reads attribute lines and collects the template value ids they list. Those ids drive the
        // next read.
        if (!attributeLineIds.isEmpty()) {
            JSONArray ids = new JSONArray();
            for (int id : attributeLineIds) ids.put(id);
            JSONArray fields = new JSONArray()
                    .put("id").put("sequence").put("attribute_id").put("product_template_value_ids");
            // readRecords keeps the language context, so names come back in the session language.
            JSONArray lines = readRecords("product.template.attribute.line", ids, fields);
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                attributeLines.put(line.optInt("id"), line);
                collectIds(line.optJSONArray("product_template_value_ids"), valueIds);
            }
        }
        // Only values referenced by the lines read above are fetched, not every value of the
        // template.
        if (!valueIds.isEmpty()) {
            JSONArray ids = new JSONArray();
            for (int id : valueIds) ids.put(id);
            JSONArray fields = new JSONArray()
                    .put("id").put("name").put("attribute_line_id").put("price_extra")
                    .put("display_type");
            JSONArray values = readRecords("product.template.attribute.value", ids, fields);
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                attributeValues.put(value.optInt("id"), value);
            }
        }

        // Combos are resolved the same two-step way: combos first, then the combo items they list.
        if (!comboIds.isEmpty()) {
            JSONArray ids = new JSONArray();
            for (int id : comboIds) ids.put(id);
            JSONArray fields = new JSONArray()
                    .put("id").put("name").put("sequence").put("combo_item_ids")
                    .put("qty_max").put("qty_free").put("base_price");
            JSONArray records = readRecords("product.combo", ids, fields);
            for (int i = 0; i < records.length(); i++) {
                JSONObject combo = records.optJSONObject(i);
                combos.put(combo.optInt("id"), combo);
                collectIds(combo.optJSONArray("combo_item_ids"), comboItemIds);
            }
        }
        // Combo items carry the product many2one plus lst_price and extra_price used in the
        // catalog's menu choices.
        if (!comboItemIds.isEmpty()) {
            JSONArray ids = new JSONArray();
            for (int id : comboItemIds) ids.put(id);
            JSONArray fields = new JSONArray()
                    .put("id").put("combo_id").put("product_id")
                    .put("lst_price").put("extra_price");
            JSONArray records = readRecords("product.combo.item", ids, fields);
            for (int i = 0; i < records.length(); i++) {
                comboItems.put(records.optJSONObject(i).optInt("id"), records.optJSONObject(i));
            }
        }

        // Maps category id to name so each product can show the name of its first category.
        Map<Integer, String> categoryNames = new HashMap<>();
        for (int i = 0; i < categories.length(); i++) {
            categoryNames.put(categories.getJSONObject(i).optInt("id"), categories.getJSONObject(i).optString("name"));
        }
        JSONArray products = new JSONArray();
        for (int i = 0; i < rawProducts.length(); i++) {
            JSONObject product = rawProducts.optJSONObject(i);
            if (product == null) continue;
            int productId = product.optInt("id");
            // write_date is URL-encoded and used as a cache-busting "unique" query, so an edited
            // product yields new image URLs. A missing write_date leaves the query empty.
            String version = URLEncoder.encode(product.optString("write_date", ""), "UTF-8");
            // Example: an encoded version "v1" gives "?unique=v1". An empty version gives no query
            // at all.
            String query = version.isEmpty() ? "" : ("?unique=" + version);
            String displayName = product.optString("display_name", product.optString("name"));
            // Strips a leading internal-reference prefix from the display name. Example: "[A1]
            // Soup" has close = 3 and becomes "Soup".
            if (displayName.startsWith("[")) {
                int close = displayName.indexOf(']');
                // A name that is only the bracket, such as "[A1]", has close + 1 equal to its
                // length and is kept as it is instead of becoming empty.
                if (close > 0 && close + 1 < displayName.length()) {
                    displayName = displayName.substring(close + 1).trim();
                }
            }
            // many2many returns the array as given, or an empty array when the field is false or
            // absent.
            JSONArray categoryIds = many2many(product.opt("pos_categ_ids"));
            // Falls back to the single-category field pos_categ_id when the multi-category field
            // is empty or missing.
            if (categoryIds.length() == 0) {
                int legacy = many2oneId(product.opt("pos_categ_id"));
                if (legacy > 0) categoryIds.put(legacy);
            }
            // Tags mix two models: oduo tags come first, then product tags are appended.
            JSONArray resolvedTags = resolved(product.optJSONArray("oduo_tag_ids"), oduoTags);
            // appendResolved skips any id already present in the result, so a product tag whose id
            // matches an oduo tag already added is not listed.
            appendResolved(resolvedTags, product.optJSONArray("product_tag_ids"), productTags);
            // One attribute entry per attribute line of the product, in the product's line order,
            // holding its resolved values.
            JSONArray attributes = new JSONArray();
            JSONArray lineIds = product.optJSONArray("attribute_line_ids");
            if (lineIds != null) {
                for (int lineIndex = 0; lineIndex < lineIds.length(); lineIndex++) {
                    JSONObject line = attributeLines.get(lineIds.optInt(lineIndex));
                    if (line == null) continue;
                    JSONArray values = new JSONArray();
                    // A line becomes multi-select if any of its values has display_type "multi".
                    // Its "required" flag is the inverse, so single-choice lines are marked
                    // required.
                    boolean multi = false;
                    JSONArray valueIdsForLine = line.optJSONArray("product_template_value_ids");
                    if (valueIdsForLine != null) {
                        for (int valueIndex = 0; valueIndex < valueIdsForLine.length(); valueIndex++) {
                            JSONObject value = attributeValues.get(valueIdsForLine.optInt(valueIndex));
                            if (value == null) continue;
                            String displayType = value.optString("display_type");
                            // |= keeps multi true once any value has set it, whatever the values
                            // after it.
                            multi |= "multi".equals(displayType);
                            values.put(new JSONObject()
                                    .put("id", value.optInt("id"))
                                    .put("name", value.optString("name"))
                                    .put("price_extra_included", value.optDouble("price_extra"))
                                    .put("display_type", displayType));
                        }
                    }
                    // The attribute name is the display name half of the attribute_id pair, or ""
                    // when it is false.
                    attributes.put(new JSONObject()
                            .put("id", line.optInt("id"))
                            .put("name", many2oneName(line.opt("attribute_id")))
                            .put("sequence", line.optInt("sequence"))
                            .put("multi", multi)
                            .put("required", !multi)
                            .put("values", values));
                }
            }
            // Each combo of the product is emitted with its choice limits and its resolved items.
            JSONArray resolvedCombos = new JSONArray();
            JSONArray comboIdsForProduct = product.optJSONArray("combo_ids");
            if (comboIdsForProduct != null) {
                for (int comboIndex = 0; comboIndex < comboIdsForProduct.length(); comboIndex++) {
                    JSONObject combo = combos.get(comboIdsForProduct.optInt(comboIndex));
                    if (combo == null) continue;
                    JSONArray items = new JSONArray();
                    JSONArray itemIds = combo.optJSONArray("combo_item_ids");
                    if (itemIds != null) {
                        for (int itemIndex = 0; itemIndex < itemIds.length(); itemIndex++) {
                            // Items missing from the bulk read are skipped, so a combo may list
                            // fewer items than its ids.
                            JSONObject item = comboItems.get(itemIds.optInt(itemIndex));
                            if (item == null) continue;
                            items.put(new JSONObject()
                                    .put("id", item.optInt("id"))
                                    .put("combo_item_id", item.optInt("id"))
                                    .put("product_id", many2oneId(item.opt("product_id")))
                                    .put("name", many2oneName(item.opt("product_id")))
                                    .put("lst_price", item.optDouble("lst_price"))
                                    .put("extra_price", item.optDouble("extra_price")));
                        }
                    }
                    // qty_free and qty_max are the choice bounds that addOrderLine later checks
                    // the selection against.
                    resolvedCombos.put(new JSONObject()
                            .put("id", combo.optInt("id"))
                            .put("name", combo.optString("name"))
                            .put("sequence", combo.optInt("sequence"))
                            .put("qty_free", combo.optInt("qty_free"))
                            .put("qty_max", combo.optInt("qty_max"))
                            .put("base_price", combo.optDouble("base_price"))
                            .put("items", items));
                }
            }
            // Starts from a copy of the raw record, made through a string round trip, so every
            // requested field survives and the keys below override or extend it.
            JSONObject resolved = new JSONObject(product.toString())
                    .put("name", displayName)
                    .put("price", product.optDouble("lst_price"))
                    .put("category_ids", categoryIds)
                    .put("category_name", categoryNames.getOrDefault(categoryIds.optInt(0), ""))
                    .put("attributes", attributes)
                    .put("combos", resolvedCombos)
                    .put("allergens", resolved(product.optJSONArray("oduo_allergen_ids"), allergens))
                    .put("tags", resolvedTags)
                    .put("image_128_url", baseUrl + "/web/image/product.product/" +
                            productId + "/image_128" + query)
                    .put("image_1920_url", baseUrl + "/web/image/product.product/" +
                            productId + "/image_1920" + query)
                    // ProductImageLoader resolves relative paths and sends the session with these.
                    .put("_base_url", baseUrl)
                    .put("_session_cookie", sessionCookie);
            products.put(resolved);
        }

        // Categories are returned as read. Products carry the derived keys added above.
        return new JSONObject().put("categories", categories).put("products", products);
    }

    /**
     * Builds a compact change marker from the POS-available products: "id:write_date;" for each,
     * in id order, e.g. "7:<write_date>;9:<write_date>;". Adding, removing or editing such a
     * product changes the string, so two signatures can be compared to decide whether to reload
     * the catalog.
     */
    public String productCatalogSignature() throws Exception {
        JSONArray domain = new JSONArray()
                .put(new JSONArray().put("available_in_pos").put("=").put(true));
        JSONArray records = searchRead("product.product", domain,
                new JSONArray().put("id").put("write_date"), "id asc");
        // Entries appear in id order because the search sorts by "id asc", so identical data gives
        // identical strings.
        StringBuilder signature = new StringBuilder();
        for (int i = 0; i < records.length(); i++) {
            JSONObject item = records.optJSONObject(i);
            if (item == null) continue;
            signature.append(item.optInt("id")).append(':')
                    .append(item.optString("write_date")).append(';');
        }
        return signature.toString();
    }

    /**
     * Returns the active employees assigned to one POS configuration through any of the three
     * access-level fields, sorted by name. Each employee's PIN value is removed and replaced by a
     * has_pin flag.
     */
    public JSONArray employees(int configId) throws Exception {
        JSONObject configFields = fields("pos.config");
        JSONArray selected = available(configFields,
                "minimal_employee_ids", "basic_employee_ids", "advanced_employee_ids");
        // A server that defines none of the three fields yields an empty list without reading the
        // configuration.
        if (selected.length() == 0) return new JSONArray();
        JSONArray configRecords = readRecords("pos.config",
                new JSONArray().put(configId), selected);
        // A set merges employees that appear under more than one access level.
        Set<Integer> ids = new HashSet<>();
        if (configRecords.length() > 0) {
            JSONObject config = configRecords.optJSONObject(0);
            for (String field : new String[]{
                    "minimal_employee_ids", "basic_employee_ids", "advanced_employee_ids"}) {
                JSONArray values = config.optJSONArray(field);
                if (values == null) continue;
                for (int i = 0; i < values.length(); i++) ids.add(values.optInt(i));
            }
        }
        // Without any assigned id no search is run. An "id in []" domain would also match nothing.
        if (ids.isEmpty()) return new JSONArray();
        JSONArray idArray = new JSONArray();
        for (int id : ids) idArray.put(id);
        JSONArray domain = new JSONArray()
                .put(new JSONArray().put("active").put("=").put(true))
                .put(new JSONArray().put("id").put("in").put(idArray));
        // Only active employees are returned, so archived ones drop out even if they are still
        // assigned.
        JSONArray employees = searchRead("hr.employee", domain,
                new JSONArray().put("id").put("name").put("pin").put("barcode"), "name asc");
        for (int i = 0; i < employees.length(); i++) {
            JSONObject employee = employees.optJSONObject(i);
            // The PIN is read only to derive has_pin, then deleted from the record.
            String pin = cleanFalse(employee.opt("pin"));
            employee.remove("pin");
            employee.put("has_pin", !pin.isEmpty());
        }
        return employees;
    }

    /**
     * Checks an employee's PIN on the tablet. An employee without a PIN is accepted whatever is
     * supplied, a null supplied PIN is treated as "", and a mismatch raises an IOException. The
     * returned record drops the pin in favour of has_pin.
     */
    public JSONObject authenticateEmployee(int employeeId, String pin) throws Exception {
        JSONArray records = readRecords("hr.employee",
                new JSONArray().put(employeeId),
                new JSONArray().put("id").put("name").put("pin"));
        if (records.length() == 0) throw new IOException("Empleado no encontrado en Odoo.");
        JSONObject employee = records.getJSONObject(0);
        String expectedPin = cleanFalse(employee.opt("pin"));
        String suppliedPin = pin == null ? "" : pin;
        // Exact string comparison: "0123" and "123" do not match.
        if (!expectedPin.isEmpty() && !expectedPin.equals(suppliedPin)) {
            throw new IOException("PIN de empleado incorrecto.");
        }
        // The stored PIN is removed before the record is returned to the caller.
        employee.remove("pin");
        employee.put("has_pin", !expectedPin.isEmpty());
        return employee;
    }

    /**
     * Fails with an IOException unless the configuration has a session in "opening_control" or
     * "opened". It costs one search over active sessions.
     */
    public void requireOpenSession(int configId) throws Exception {
        if (!activePosSessions().containsKey(configId)) {
            throw new IOException("Abre primero la sesión del punto de venta en Odoo.");
        }
    }

    /**
     * Builds the floor plan for one configuration: its floors, their active tables, and which
     * tables hold a draft order. Each table gets a payload with its number, display name, seats
     * and colour, plus order details when occupied, and is grouped under its floor.
     */
    public JSONObject tables(int configId) throws Exception {
        JSONArray configRecords = readRecords("pos.config",
                new JSONArray().put(configId), new JSONArray().put("floor_ids"));
        // A missing configuration or an absent floor_ids field gives an empty id list.
        JSONArray floorIds = configRecords.length() == 0 ? new JSONArray()
                : configRecords.getJSONObject(0).optJSONArray("floor_ids");
        if (floorIds == null) floorIds = new JSONArray();
        // With no floor ids this domain matches nothing, so an empty floor plan comes back.
        JSONArray floorDomain = new JSONArray()
                .put(new JSONArray().put("id").put("in").put(floorIds));
        JSONArray floors = searchRead("restaurant.floor", floorDomain,
                new JSONArray().put("id").put("name").put("sequence").put("background_color"),
                "sequence asc, id asc");
        // Only active tables on the configuration's floors are listed, ordered by table number.
        JSONArray tableDomain = new JSONArray()
                .put(new JSONArray().put("floor_id").put("in").put(floorIds))
                .put(new JSONArray().put("active").put("=").put(true));
        JSONArray tables = searchRead("restaurant.table", tableDomain,
                new JSONArray().put("id").put("display_name").put("table_number")
                        .put("seats").put("floor_id").put("color"), "table_number asc");
        JSONArray tableIds = new JSONArray();
        for (int i = 0; i < tables.length(); i++) tableIds.put(tables.getJSONObject(i).optInt("id"));
        // A draft pos.order on a table is what marks that table occupied.
        JSONArray openOrderDomain = new JSONArray()
                .put(new JSONArray().put("state").put("=").put("draft"))
                .put(new JSONArray().put("table_id").put("in").put(tableIds));
        JSONArray openOrders = searchRead("pos.order", openOrderDomain,
                new JSONArray().put("id").put("table_id").put("customer_count")
                        .put("amount_total").put("date_order"), "id desc");
        // Orders come newest first, so a table with several drafts shows its newest one.
        Map<Integer, JSONObject> byTable = new HashMap<>();
        for (int i = 0; i < openOrders.length(); i++) {
            JSONObject order = openOrders.getJSONObject(i);
            int tableId = many2oneId(order.opt("table_id"));
            // containsKey keeps the first, newest order per table and ignores older drafts.
            if (tableId > 0 && !byTable.containsKey(tableId)) byTable.put(tableId, order);
        }
        // Groups table payloads by floor id so they can be attached to the floor records
        // afterwards.
        Map<Integer, JSONArray> byFloor = new HashMap<>();
        for (int i = 0; i < tables.length(); i++) {
            JSONObject table = tables.getJSONObject(i);
            int floorId = many2oneId(table.opt("floor_id"));
            // The name is "A" plus a two-digit table number: 7 gives "A07" and 123 gives "A123". A
            // missing seats value defaults to 1.
            JSONObject tablePayload = new JSONObject()
                    .put("id", table.optInt("id"))
                    .put("number", table.optInt("table_number"))
                    .put("name", "A" + String.format(Locale.US, "%02d", table.optInt("table_number")))
                    .put("seats", table.optInt("seats", 1))
                    .put("color", table.opt("color"));
            JSONObject order = byTable.get(table.optInt("id"));
            tablePayload.put("occupied", order != null)
                    .put("state", order == null ? "free" : "occupied");
            if (order != null) {
                tablePayload.put("order_id", order.optInt("id"))
                        .put("guest_count", order.optInt("customer_count"))
                        .put("amount_total", order.optDouble("amount_total"));
            }
            // A table whose floor_id is false is grouped under 0 and attached to no floor, since
            // floor ids are positive.
            byFloor.computeIfAbsent(floorId, ignored -> new JSONArray()).put(tablePayload);
        }
        // Floors without any active table get an empty "tables" array instead of no key.
        for (int i = 0; i < floors.length(); i++) {
            JSONObject floor = floors.getJSONObject(i);
            floor.put("tables", byFloor.getOrDefault(floor.optInt("id"), new JSONArray()));
        }
        return new JSONObject().put("floors", floors);
    }

    /**
     * Opens or resumes the table's draft order and returns it as readOrder builds it. The POS
     * session must be open first. An existing draft gets its guest count and employee updated;
     * otherwise a new draft is created in the configuration's current session with zero amounts
     * and a fresh uuid.
     */
    public JSONObject openOrder(int configId, int tableId, int guestCount,
                                Integer employeeId) throws Exception {
        // Fails before any write when the configuration has no active session.
        requireOpenSession(configId);
        JSONArray domain = new JSONArray()
                .put(new JSONArray().put("config_id").put("=").put(configId))
                .put(new JSONArray().put("table_id").put("=").put(tableId))
                .put(new JSONArray().put("state").put("=").put("draft"));
        JSONArray existing = searchRead("pos.order", domain,
                new JSONArray().put("id"), "id desc");
        int orderId;
        // Reuses the newest draft order for this configuration and table instead of creating a
        // second one.
        if (existing.length() > 0) {
            orderId = existing.getJSONObject(0).optInt("id");
            // Guest count is clamped to at least 1, so 0 or a negative value stores 1.
            JSONObject updates = new JSONObject().put("customer_count", Math.max(1, guestCount));
            if (employeeId != null && employeeId > 0) updates.put("employee_id", employeeId);
            write("pos.order", new JSONArray().put(orderId), updates);
        } else {
            JSONObject configFields = fields("pos.config");
            JSONArray selected = available(configFields, "current_session_id", "pricelist_id", "company_id");
            JSONArray configs = readRecords("pos.config", new JSONArray().put(configId), selected);
            JSONObject config = configs.getJSONObject(0);
            // The session id comes from the configuration's current_session_id pair, which
            // requireOpenSession above has just checked against the active sessions.
            int sessionId = many2oneId(config.opt("current_session_id"));
            // Amounts start at zero and are filled in later by recomputeOrder when lines are
            // added. partner_id false leaves the order without a customer.
            JSONObject values = new JSONObject()
                    .put("session_id", sessionId)
                    .put("table_id", tableId)
                    .put("customer_count", Math.max(1, guestCount))
                    .put("state", "draft")
                    .put("uuid", UUID.randomUUID().toString())
                    .put("amount_paid", 0)
                    .put("amount_return", 0)
                    .put("amount_tax", 0)
                    .put("amount_total", 0)
                    .put("user_id", uid)
                    .put("partner_id", false);
            int pricelistId = many2oneId(config.opt("pricelist_id"));
            if (pricelistId > 0) values.put("pricelist_id", pricelistId);
            int companyId = many2oneId(config.opt("company_id"));
            if (companyId > 0) values.put("company_id", companyId);
            if (employeeId != null && employeeId > 0) values.put("employee_id", employeeId);
            // create accepts either a bare id or a one-element id list from the server.
            orderId = create("pos.order", values);
        }
        // Reads the order back in the tablet's shape, with lines, courses and printed flags.
        JSONObject currentOrder = readOrder(orderId);
        // Only a resumed order is tidied. A new order has no lines to merge.
        if (existing.length() > 0) currentOrder = consolidatePlainPendingLines(orderId, currentOrder);
        // Lets other POS clients pick up the change. Failures here are swallowed and do not fail
        // the open.
        notifyOrderSynchronization(orderId);
        return currentOrder;
    }

    /**
     * Merges duplicate unsent lines of a resumed order. The input is readOrder's shape, so
     * "quantity", "subtotal", "kitchen_note" and the course index are the transformed keys. Lines
     * that were printed, belong to a combo, carry a kitchen note or have a discount are left
     * alone. The rest are grouped by product, course, unit price, discount and attribute set, and
     * each group of two or more collapses into its first line. The totals are then checked by
     * repairOrderTotals.
     */
    private JSONObject consolidatePlainPendingLines(int orderId, JSONObject order) throws Exception {
        if (order == null) return null;
        JSONArray lines = order.optJSONArray("lines");
        // With fewer than two lines nothing can merge, so only the totals check runs.
        if (lines == null || lines.length() < 2) return repairOrderTotals(orderId, order);
        // LinkedHashMap keeps groups in the order their first line appeared, so the surviving line
        // is the earliest one.
        Map<String, ArrayList<JSONObject>> groups = new LinkedHashMap<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // Printed lines are already in the kitchen snapshot and are never merged.
            if (line == null || line.optBoolean("printed")) continue;
            JSONArray attributes = line.optJSONArray("attribute_value_ids");
            JSONArray combos = line.optJSONArray("_combo_items");
            // A discount above 0.001 in magnitude excludes a line, so only undiscounted lines are
            // grouped.
            if ((combos != null && combos.length() > 0)
                    || !line.optString("kitchen_note", "").trim().isEmpty()
                    || Math.abs(line.optDouble("discount")) > 0.001) continue;
            // Example key: "5|1|3.5|0.0|[8, 12]" for product 5, course 1, price 3.5, no discount
            // and attribute values 8 and 12 in any order.
            String key = line.optInt("product_id")
                    + "|" + line.optInt("course")
                    + "|" + line.optDouble("price_unit")
                    + "|" + line.optDouble("discount")
                    + "|" + sortedIds(attributes);
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(line);
        }

        // Tracks whether any group was merged, so the order is re-read only when something was
        // written.
        boolean changed = false;
        for (ArrayList<JSONObject> group : groups.values()) {
            // A single line has nothing to merge with and is left untouched.
            if (group.size() < 2) continue;
            // The first line of the group survives and receives the summed quantity and subtotals.
            JSONObject keep = group.get(0);
            double quantity = 0, untaxed = 0, total = 0;
            JSONArray remove = new JSONArray();
            for (int i = 0; i < group.size(); i++) {
                JSONObject line = group.get(i);
                // A missing quantity counts as 1.
                quantity += line.optDouble("quantity", 1);
                untaxed += line.optDouble("price_subtotal");
                // The tax-included "subtotal" falls back to the untaxed amount when absent.
                total += line.optDouble("subtotal", line.optDouble("price_subtotal"));
                // Every line after the first is removed once its amounts are folded into the kept
                // line.
                if (i > 0) remove.put(line.optInt("id"));
            }
            // Example: lines of quantity 1 and 2 at 3.5 each (no tax) become one line of quantity
            // 3 with subtotals of 10.5.
            write("pos.order.line", new JSONArray().put(keep.optInt("id")),
                    new JSONObject()
                            .put("qty", quantity)
                            .put("price_subtotal", untaxed)
                            .put("price_subtotal_incl", total));
            // The duplicates are unlinked only after the kept line holds their amounts.
            unlink("pos.order.line", remove);
            changed = true;
        }
        // Re-reads the order only if lines changed. The totals check then runs on up-to-date data.
        return repairOrderTotals(orderId, changed ? readOrder(orderId) : order);
    }

    /**
     * Checks line and order totals against each other. A line whose tax-excluded amount exceeds
     * its tax-included amount by more than half a cent is rebuilt and written. Order amount_total
     * and amount_tax are rewritten when any line changed or either differs from the line sums by
     * half a cent or more.
     */
    private JSONObject repairOrderTotals(int orderId, JSONObject order) throws Exception {
        JSONArray lines = order.optJSONArray("lines");
        double untaxed = 0, total = 0;
        boolean changedLine = false;
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                if (line == null) continue;
                // The tax-included amount comes from the transformed "subtotal", falling back to
                // the untaxed amount.
                double lineTotal = line.optDouble("subtotal", line.optDouble("price_subtotal"));
                // The untaxed amount falls back to the included one, so a line with only one
                // figure counts as tax-free.
                double lineUntaxed = line.optDouble("price_subtotal", lineTotal);
                // A tax-excluded amount above the tax-included one is rebuilt from price, quantity and discount.
                if (lineUntaxed > lineTotal + 0.005) {
                    // Rebuilt as price_unit times quantity, the quantity defaulting to 1.
                    double fullUntaxed = line.optDouble("price_unit")
                            * line.optDouble("quantity", 1);
                    // Example: price_unit 10, quantity 2 and discount 10 give 20 × 0.9 = 18.
                    lineUntaxed = fullUntaxed * (1 - line.optDouble("discount") / 100.0);
                    write("pos.order.line", new JSONArray().put(line.optInt("id")),
                            new JSONObject().put("price_subtotal", lineUntaxed));
                    changedLine = true;
                }
                untaxed += lineUntaxed;
                total += lineTotal;
            }
        }
        // Order tax is the difference of the summed included and excluded amounts.
        double tax = total - untaxed;
        // When no line changed and both order amounts match within half a cent, no write happens
        // and the same object is returned.
        if (!changedLine && Math.abs(order.optDouble("amount_total") - total) < 0.005
                && Math.abs(order.optDouble("amount_tax") - tax) < 0.005) return order;
        write("pos.order", new JSONArray().put(orderId), new JSONObject()
                .put("amount_tax", tax)
                .put("amount_total", total));
        // The order is re-read only when a line was rewritten or the total moved. When only the
        // tax differed, the write still happens and the order passed in is returned as it was.
        return changedLine || Math.abs(order.optDouble("amount_total") - total) >= 0.005
                ? readOrder(orderId) : order;
    }

    /**
     * Turns an id list into a sorted, duplicate-free text such as "[3, 8]" so attribute order does
     * not affect grouping keys. Null or non-positive ids give "[]" or are skipped.
     */
    private static String sortedIds(JSONArray values) {
        TreeSet<Integer> ids = new TreeSet<>();
        if (values != null) {
            for (int i = 0; i < values.length(); i++) {
                int id = values.optInt(i);
                if (id > 0) ids.add(id);
            }
        }
        // TreeSet.toString lists ascending values with ", " between them.
        return ids.toString();
    }

    /**
     * Returns the newest draft order for a configuration and table in readOrder's shape, or null
     * when the table is free. Reading through this method also merges duplicate unsent lines and
     * repairs totals, so it can write to the server.
     */
    public JSONObject orderForTable(int configId, int tableId) throws Exception {
        JSONArray domain = new JSONArray()
                .put(new JSONArray().put("config_id").put("=").put(configId))
                .put(new JSONArray().put("table_id").put("=").put(tableId))
                .put(new JSONArray().put("state").put("=").put("draft"));
        JSONArray records = searchRead("pos.order", domain,
                new JSONArray().put("id"), "id desc");
        // A free table gives null instead of an empty order.
        if (records.length() == 0) return null;
        int orderId = records.getJSONObject(0).optInt("id");
        // Merging runs here too, so any read of a table's order goes through the same tidy-up as
        // openOrder.
        return consolidatePlainPendingLines(orderId, readOrder(orderId));
    }

    /**
     * Builds the tablet's view of one order. It reads the order with the fields this server
     * defines, its courses, its lines and the kitchen snapshot. Combo child lines are folded into
     * their parent, each line gets a course index and a printed flag, and order-level notes and
     * amounts are added. A missing order gives null.
     */
    public JSONObject readOrder(int orderId) throws Exception {
        JSONObject orderFields = fields("pos.order");
        // Fields missing on this server are simply left out of the read, and their keys read as
        // absent below.
        JSONArray selected = available(orderFields, "id", "name", "state", "session_id",
                "config_id", "table_id", "customer_count", "lines", "course_ids",
                "general_customer_note", "internal_note", "date_order", "amount_total",
                "amount_tax", "last_order_preparation_change", "employee_id",
                "oduo_sent_at", "pos_reference", "tracking_number");
        JSONArray orders = readRecords("pos.order",
                new JSONArray().put(orderId), selected);
        if (orders.length() == 0) return null;
        JSONObject order = orders.getJSONObject(0);
        JSONArray lineIds = order.optJSONArray("lines");
        if (lineIds == null) lineIds = new JSONArray();
        JSONArray courseIds = order.optJSONArray("course_ids");
        if (courseIds == null) courseIds = new JSONArray();
        // readRecords returns an empty array without a request when the order has no courses.
        JSONArray courses = readRecords("restaurant.order.course", courseIds,
                new JSONArray().put("id").put("index").put("fired").put("fired_date")
                        .put("oduo_is_sin_curso"));
        // Maps a course record id to its index, which is what the tablet shows as the course
        // number.
        Map<Integer, Integer> courseIndexes = new HashMap<>();
        Set<Integer> firedCourseIds = new HashSet<>();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            int courseId = course.optInt("id");
            // A course flagged oduo_is_sin_curso is shown as course 0, the same as a line without
            // a course.
            courseIndexes.put(courseId, course.optBoolean("oduo_is_sin_curso")
                    ? 0 : course.optInt("index"));
            // A fired course marks all its lines as printed, even those absent from the snapshot.
            if (course.optBoolean("fired")) firedCourseIds.add(courseId);
        }
        // Line uuids recorded in the last kitchen snapshot count as already sent to the kitchen.
        Set<String> sentUuids = sentUuids(order.opt("last_order_preparation_change"));
        // Lines are fetched in one read by the ids listed on the order.
        JSONArray lines = readRecords("pos.order.line", lineIds,
                new JSONArray().put("id").put("product_id").put("full_product_name")
                        .put("qty").put("price_unit").put("price_subtotal")
                        .put("price_subtotal_incl")
                        .put("discount").put("note").put("customer_note").put("course_id").put("uuid")
                        .put("attribute_value_ids").put("combo_parent_id").put("combo_line_ids")
                        .put("combo_item_id"));
        // Holds only top-level lines. Combo children are folded into their parent rather than
        // listed.
        JSONArray transformedLines = new JSONArray();
        double totalWithoutTax = 0;
        Map<Integer, JSONArray> comboChildrenByParent = new HashMap<>();
        // First pass: sums the untaxed amount of every line, children included, and groups child
        // lines by their parent line id.
        for (int i = 0; i < lines.length(); i++) {
            JSONObject rawLine = lines.optJSONObject(i);
            // Children are counted here and the parent's own untaxed amount as well, so a combo
            // contributes the sum of all its lines.
            totalWithoutTax += rawLine.optDouble("price_subtotal");
            // A child's combo_parent_id arrives as an [id, name] pair. A top-level line gives 0.
            int parentId = many2oneId(rawLine.opt("combo_parent_id"));
            if (parentId > 0) {
                comboChildrenByParent.computeIfAbsent(parentId, ignored -> new JSONArray())
                        .put(rawLine);
            }
        }
        // Second pass: builds one entry per top-level line.
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            // Child lines were already grouped in the first pass and are skipped here.
            if (many2oneId(line.opt("combo_parent_id")) > 0) continue;
            int lineCourseId = many2oneId(line.opt("course_id"));
            // Starts from the parent's own amounts, to which the children's amounts are added
            // below.
            double comboUntaxed = line.optDouble("price_subtotal");
            double comboTotal = line.optDouble("price_subtotal_incl", comboUntaxed);
            // Null for a line that is not a combo parent or has no child lines.
            JSONArray combo = comboChildrenByParent.get(line.optInt("id"));
            JSONArray comboSelections = new JSONArray();
            ArrayList<String> comboLabels = new ArrayList<>();
            if (combo != null) {
                for (int item = 0; item < combo.length(); item++) {
                    JSONObject child = combo.optJSONObject(item);
                    comboUntaxed += child.optDouble("price_subtotal");
                    comboTotal += child.optDouble("price_subtotal_incl",
                            child.optDouble("price_subtotal"));
                    // Builds a label such as "2 × Fries". formatQuantity prints whole numbers
                    // without decimals.
                    comboLabels.add(formatQuantity(child.optDouble("qty")) + " × "
                            + child.optString("full_product_name",
                            many2oneName(child.opt("product_id"))));
                    // Quantity is per unit of the parent. Example: a child of quantity 4 under a
                    // parent of quantity 2 records 2. The 0.01 floor avoids dividing by zero.
                    comboSelections.put(new JSONObject()
                            .put("combo_item_id", many2oneId(child.opt("combo_item_id")))
                            .put("quantity", child.optDouble("qty")
                                    / Math.max(0.01, line.optDouble("qty", 1))));
                }
            }
            // The kitchen note prefers "note" and falls back to "customer_note". False values read
            // as empty.
            String kitchenNote = cleanFalse(line.opt("note"));
            if (kitchenNote.isEmpty()) {
                kitchenNote = cleanFalse(line.opt("customer_note"));
            }
            // A combo's price_unit is its tax-included total per parent unit: children at 4.33 and
            // 8.67 under a parent of quantity 1 give 13. Plain lines keep the stored price_unit.
            JSONObject transformed = new JSONObject()
                    .put("id", line.optInt("id"))
                    .put("product_id", many2oneId(line.opt("product_id")))
                    .put("name", line.optString("full_product_name",
                            many2oneName(line.opt("product_id"))))
                    .put("quantity", line.optDouble("qty", 1))
                    .put("price_unit", combo == null
                            ? line.optDouble("price_unit")
                            : comboTotal / Math.max(0.01, line.optDouble("qty", 1)))
                    .put("price_subtotal", comboUntaxed)
                    .put("subtotal", comboTotal)
                    .put("discount", line.optDouble("discount"))
                    .put("kitchen_note", kitchenNote)
                    .put("course", courseIndexes.getOrDefault(lineCourseId, 0))
                    .put("printed", sentUuids.contains(line.optString("uuid"))
                            || firedCourseIds.contains(lineCourseId))
                    .put("attribute_value_ids", line.optJSONArray("attribute_value_ids"));
            // Only combo parents get _combo_items and the joined option text, and
            // consolidatePlainPendingLines checks _combo_items to leave them unmerged.
            if (combo != null) {
                transformed.put("_combo_items", comboSelections)
                        .put("_options_text", TextUtils.join(" · ", comboLabels));
            }
            transformedLines.put(transformed);
        }
        // amount_untaxed is the sum computed from the lines above. Tax and total come straight
        // from the order record.
        return new JSONObject()
                .put("id", orderId)
                .put("name", order.optString("name"))
                .put("lines", transformedLines)
                .put("courses", courses)
                .put("guest_count", order.optInt("customer_count", 1))
                // Odoo sends false for an empty note, so each is cleaned before the fallback.
                .put("note", cleanFalse(order.opt("general_customer_note")).isEmpty()
                        ? cleanFalse(order.opt("internal_note")) : cleanFalse(order.opt("general_customer_note")))
                .put("amount_untaxed", totalWithoutTax)
                .put("amount_tax", order.optDouble("amount_tax"))
                .put("amount_total", order.optDouble("amount_total"))
                .put("date_order", order.optString("date_order"))
                .put("oduo_sent_at", cleanFalse(order.opt("oduo_sent_at")))
                .put("pos_reference", cleanFalse(order.opt("pos_reference")))
                .put("tracking_number", cleanFalse(order.opt("tracking_number")));
    }

    /**
     * Adds a product line to an order and returns the re-read order. The unit price is the product
     * list price plus the extra price of each chosen attribute value, and taxes come from the
     * server's compute_all. For a combo, the parent line is created at price 0, the selection is
     * checked against each combo's limits, and one child line per chosen item gets a share of the
     * menu price.
     */
    public JSONObject addOrderLine(int orderId, JSONObject request) throws Exception {
        int productId = request.optInt("product_id");
        // Quantity is at least 0.01. A missing quantity means 1.
        double quantity = Math.max(0.01, request.optDouble("quantity", 1));
        JSONArray productRecords = readRecords("product.product",
                new JSONArray().put(productId),
                new JSONArray().put("display_name").put("lst_price").put("taxes_id").put("combo_ids"));
        if (productRecords.length() == 0) throw new IOException("Producto no encontrado en Odoo.");
        JSONObject product = productRecords.getJSONObject(0);
        JSONArray attributeValueIds = request.optJSONArray("attribute_value_ids");
        // Example: list price 8 with attribute extras 1.5 and 0.5 gives a unit price of 10.
        double unitPrice = product.optDouble("lst_price");
        // Only the extras are read from the attribute values, in one request.
        if (attributeValueIds != null && attributeValueIds.length() > 0) {
            JSONArray values = readRecords("product.template.attribute.value",
                    attributeValueIds, new JSONArray().put("price_extra"));
            for (int i = 0; i < values.length(); i++) {
                unitPrice += values.optJSONObject(i).optDouble("price_extra");
            }
        }
        // A non-empty combo_items selection turns the line into a combo parent.
        JSONArray comboItems = request.optJSONArray("combo_items");
        // isCombo also decides whether the child-line block below runs.
        boolean isCombo = comboItems != null && comboItems.length() > 0;
        JSONArray productTaxIds = product.optJSONArray("taxes_id");
        // A combo parent line carries no price of its own. Its value is spread over the child
        // lines created below, so the parent's tax totals are computed on zero. The discount is
        // folded into the unit price before taxes, as in updateOrderLine.
        double discount = request.optDouble("discount", 0);
        JSONObject parentTotals = taxTotals(productTaxIds,
                isCombo ? 0 : unitPrice * (1 - discount / 100.0), quantity);
        // Each line gets a fresh uuid, which the kitchen snapshot uses to tell what has already
        // been sent.
        JSONObject parentValues = new JSONObject()
                .put("order_id", orderId)
                .put("product_id", productId)
                .put("full_product_name", product.optString("display_name"))
                .put("qty", quantity)
                .put("price_unit", isCombo ? 0 : unitPrice)
                .put("price_subtotal", parentTotals.optDouble("excluded"))
                .put("price_subtotal_incl", parentTotals.optDouble("included"))
                .put("discount", discount)
                .put("uuid", UUID.randomUUID().toString());
        JSONArray productTaxes = product.optJSONArray("taxes_id");
        // replaceCommand sets the line's taxes to exactly the product's taxes.
        if (productTaxes != null) parentValues.put("tax_ids", replaceCommand(productTaxes));
        if (attributeValueIds != null && attributeValueIds.length() > 0) {
            parentValues.put("attribute_value_ids", replaceCommand(attributeValueIds));
        }
        int course = request.optInt("course", 0);
        // A course index above 0 finds or creates the matching course record. 0 leaves the line
        // without a course.
        int courseId = course > 0 ? courseId(orderId, course, true) : 0;
        if (courseId > 0) parentValues.put("course_id", courseId);
        // The parent id is needed below, as every child line points to it through combo_parent_id.
        int parentLineId = create("pos.order.line", parentValues);

        // Child lines exist only for combo products. The parent line created above stays at price
        // 0.
        if (isCombo) {
            JSONArray productCombos = product.optJSONArray("combo_ids");
            JSONArray combos = readRecords("product.combo", productCombos,
                    new JSONArray().put("id").put("combo_item_ids").put("qty_free").put("qty_max"));
            // Maps each combo item id to the combo that lists it, to check that the selection
            // belongs to this product.
            Map<Integer, JSONObject> comboForItem = new HashMap<>();
            for (int i = 0; i < combos.length(); i++) {
                JSONObject combo = combos.optJSONObject(i);
                JSONArray itemIds = combo.optJSONArray("combo_item_ids");
                if (itemIds == null) continue;
                for (int itemIndex = 0; itemIndex < itemIds.length(); itemIndex++) {
                    comboForItem.put(itemIds.optInt(itemIndex), combo);
                }
            }
            // previewIds keeps the requested order of items. previewQuantities holds each item's
            // count, at least 1.
            JSONArray previewIds = new JSONArray();
            Map<Integer, Integer> previewQuantities = new HashMap<>();
            for (int i = 0; i < comboItems.length(); i++) {
                JSONObject selected = comboItems.optJSONObject(i);
                int itemId = selected.optInt("combo_item_id");
                // An item from another product's menu fails the whole request with an IOException.
                if (!comboForItem.containsKey(itemId)) {
                    throw new IOException("La selección del menú no pertenece a este producto.");
                }
                previewIds.put(itemId);
                // A repeated item id keeps only its last count in the map.
                previewQuantities.put(itemId, Math.max(1, selected.optInt("quantity", 1)));
            }
            // Each combo's selected count must lie between qty_free and qty_max inclusive.
            // Example: bounds 1 and 2 with 3 chosen items throws, and so does a combo with nothing
            // chosen when qty_free is 1.
            for (int i = 0; i < combos.length(); i++) {
                JSONObject combo = combos.optJSONObject(i);
                int selectedCount = 0;
                JSONArray itemIds = combo.optJSONArray("combo_item_ids");
                if (itemIds != null) {
                    for (int itemIndex = 0; itemIndex < itemIds.length(); itemIndex++) {
                        selectedCount += previewQuantities.getOrDefault(itemIds.optInt(itemIndex), 0);
                    }
                }
                // A combo with no items gets a count of 0 and passes only if qty_free is 0 or
                // less.
                if (selectedCount < combo.optInt("qty_free") || selectedCount > combo.optInt("qty_max")) {
                    throw new IOException("Completa correctamente las opciones del menú.");
                }
            }
            // Reads the chosen items once, for their list and extra prices and their product.
            JSONArray selectedItems = readRecords("product.combo.item", previewIds,
                    new JSONArray().put("id").put("combo_id").put("product_id").put("lst_price")
                            .put("extra_price"));
            // The menu value is spread over the children in proportion to each item's list price.
            // Example, quantity 1: menu price 12 with items A (list 4, extra 0) and B (list 8,
            // extra 1) gives a value of 13 and a reference of 12, so A costs 13 × 4 / 12 ≈ 4.33
            // and B ≈ 8.67, together 13.
            double referencePrice = 0;
            // The value to spread starts from the parent product's list price times the parent
            // quantity.
            double childUntaxed = product.optDouble("lst_price") * quantity;
            for (int i = 0; i < selectedItems.length(); i++) {
                JSONObject selected = selectedItems.optJSONObject(i);
                int count = previewQuantities.getOrDefault(selected.optInt("id"), 0);
                // A list price below 0.01 counts as 0.01 so that every item takes a non-zero
                // share.
                referencePrice += Math.max(0.01, selected.optDouble("lst_price")) * count * quantity;
                // Extra prices raise the total to spread, not just the item that carries them.
                childUntaxed += selected.optDouble("extra_price") * count * quantity;
            }
            for (int i = 0; i < selectedItems.length(); i++) {
                JSONObject selected = selectedItems.optJSONObject(i);
                int count = previewQuantities.getOrDefault(selected.optInt("id"), 0);
                int childProductId = many2oneId(selected.opt("product_id"));
                // Child quantity is the item count times the parent quantity, so two menus of one
                // item each give a child quantity of 2.
                double childQuantity = count * quantity;
                // Both totals were scaled by the parent quantity, which cancels out, so childPrice
                // is a per-unit price.
                double childPrice = referencePrice <= 0 ? 0
                        : childUntaxed * Math.max(0.01, selected.optDouble("lst_price")) / referencePrice;
                // One read per chosen item fetches the child product's name and taxes.
                JSONArray childProductRecords = readRecords("product.product",
                        new JSONArray().put(childProductId), new JSONArray().put("display_name").put("taxes_id"));
                JSONObject childProduct = childProductRecords.getJSONObject(0);
                JSONArray childTaxIds = childProduct.optJSONArray("taxes_id");
                // Children are taxed on their own products' taxes at their share of the price.
                JSONObject childTotals = taxTotals(childTaxIds, childPrice, childQuantity);
                JSONObject comboLine = new JSONObject()
                        .put("order_id", orderId)
                        .put("product_id", childProductId)
                        .put("full_product_name", childProduct.optString("display_name"))
                        .put("qty", childQuantity)
                        .put("price_unit", childPrice)
                        .put("price_subtotal", childTotals.optDouble("excluded"))
                        .put("price_subtotal_incl", childTotals.optDouble("included"))
                        .put("discount", 0)
                        .put("uuid", UUID.randomUUID().toString())
                        .put("combo_parent_id", parentLineId)
                        .put("combo_item_id", selected.optInt("id"))
                        .put("combo_id", many2oneId(selected.opt("combo_id")));
                // The child line's taxes are replaced with exactly the child product's taxes.
                JSONArray childTaxes = childProduct.optJSONArray("taxes_id");
                if (childTaxes != null) comboLine.put("tax_ids", replaceCommand(childTaxes));
                if (courseId > 0) comboLine.put("course_id", courseId);
                create("pos.order.line", comboLine);
            }
        }
        // Order totals are summed from the stored line amounts before notifying and re-reading.
        recomputeOrder(orderId);
        notifyOrderSynchronization(orderId);
        return readOrder(orderId);
    }

    /**
     * Changes one line from the keys present in the request: quantity, discount, kitchen_note,
     * attribute_value_ids and course. Its tax totals are recomputed every time from its current
     * tax_ids. When the quantity changes on a combo parent, its child lines are scaled by the same
     * ratio and re-taxed. It ends by recomputing the order, notifying and re-reading.
     */
    public JSONObject updateOrderLine(int orderId, int lineId, JSONObject request) throws Exception {
        JSONArray lineRecords = readRecords("pos.order.line", new JSONArray().put(lineId),
                new JSONArray().put("product_id").put("price_unit").put("qty").put("discount")
                        .put("tax_ids").put("combo_line_ids"));
        if (lineRecords.length() == 0) throw new IOException("Línea de pedido no encontrada.");
        JSONObject line = lineRecords.getJSONObject(0);
        JSONObject values = new JSONObject();
        // Keys absent from the request keep the line's current values in the tax computation
        // below.
        double quantity = request.has("quantity") ? request.optDouble("quantity") : line.optDouble("qty", 1);
        double discount = request.has("discount") ? request.optDouble("discount") : line.optDouble("discount", 0);
        // Only keys present in the request are written, so untouched fields keep their stored
        // values.
        if (request.has("quantity")) values.put("qty", quantity);
        if (request.has("discount")) values.put("discount", discount);
        if (request.has("kitchen_note")) values.put("note", request.optString("kitchen_note"));
        // Without new attributes, the line keeps its stored unit price.
        double selectedUnitPrice = line.optDouble("price_unit");
        // Choosing attributes re-prices the line from the product list price plus the new extras,
        // dropping the old extras.
        if (request.has("attribute_value_ids")) {
            JSONArray valueIds = request.optJSONArray("attribute_value_ids");
            values.put("attribute_value_ids", replaceCommand(valueIds));
            JSONArray productRecords = readRecords("product.product",
                    new JSONArray().put(many2oneId(line.opt("product_id"))),
                    new JSONArray().put("lst_price"));
            // The product id comes from the line's product_id pair.
            selectedUnitPrice = productRecords.getJSONObject(0).optDouble("lst_price");
            JSONArray valueRecords = readRecords("product.template.attribute.value", valueIds,
                    new JSONArray().put("price_extra"));
            for (int i = 0; i < valueRecords.length(); i++) {
                selectedUnitPrice += valueRecords.optJSONObject(i).optDouble("price_extra");
            }
            values.put("price_unit", selectedUnitPrice);
        }
        // A course above 0 finds or creates that course. 0 or a negative value clears the course
        // with false.
        if (request.has("course")) {
            int course = request.optInt("course");
            // courseId creates the course record on demand, so moving a line to course 3 adds
            // course 3 if it is missing.
            values.put("course_id", course > 0 ? courseId(orderId, course, true) : false);
        }
        // The discount is folded into the unit price before taxes, the same way addOrderLine does
        // it.
        JSONObject totals = taxTotals(line.optJSONArray("tax_ids"),
                selectedUnitPrice * (1 - discount / 100.0), quantity);
        values.put("price_subtotal", totals.optDouble("excluded"))
                .put("price_subtotal_incl", totals.optDouble("included"));
        write("pos.order.line", new JSONArray().put(lineId), values);
        // combo_line_ids is non-empty only on combo parents.
        JSONArray comboLineIds = line.optJSONArray("combo_line_ids");
        // Children are rescaled only when the request changes the quantity. Other edits leave them
        // as they are.
        if (request.has("quantity") && comboLineIds != null && comboLineIds.length() > 0) {
            // Example: a parent going from quantity 2 to 3 gives a ratio of 1.5, so a child of
            // quantity 2 becomes 3.
            double ratio = quantity / Math.max(0.01, line.optDouble("qty", 1));
            JSONArray children = readRecords("pos.order.line", comboLineIds,
                    new JSONArray().put("id").put("qty").put("price_unit").put("discount")
                            .put("tax_ids"));
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                // The ratio uses the quantity read before the write, so children keep their
                // proportion to the parent.
                double childQuantity = child.optDouble("qty") * ratio;
                JSONObject childTotals = taxTotals(child.optJSONArray("tax_ids"),
                        child.optDouble("price_unit") * (1 - child.optDouble("discount") / 100.0),
                        childQuantity);
                write("pos.order.line", new JSONArray().put(child.optInt("id")),
                        new JSONObject().put("qty", childQuantity)
                                .put("price_subtotal", childTotals.optDouble("excluded"))
                                .put("price_subtotal_incl", childTotals.optDouble("included")));
            }
        }
        // Totals are summed again from all lines, children included.
        recomputeOrder(orderId);
        notifyOrderSynchronization(orderId);
        return readOrder(orderId);
    }

    /**
     * Deletes a line together with its combo children, then recomputes, notifies and re-reads the
     * order. If the line cannot be read, only its own id is unlinked.
     */
    public JSONObject deleteOrderLine(int orderId, int lineId) throws Exception {
        JSONArray lineRecords = readRecords("pos.order.line", new JSONArray().put(lineId),
                new JSONArray().put("combo_line_ids"));
        JSONArray linesToDelete = new JSONArray();
        if (lineRecords.length() > 0) {
            // Children are collected before the parent is removed, as their ids are read from the
            // parent.
            JSONArray children = lineRecords.optJSONObject(0).optJSONArray("combo_line_ids");
            if (children != null) {
                for (int i = 0; i < children.length(); i++) linesToDelete.put(children.optInt(i));
            }
        }
        // The line itself goes last in the same unlink call as its children.
        linesToDelete.put(lineId);
        // write and unlink treat any result other than true as failure and raise an IOException.
        unlink("pos.order.line", linesToDelete);
        recomputeOrder(orderId);
        notifyOrderSynchronization(orderId);
        return readOrder(orderId);
    }

    /**
     * Appends the next course to an order: the highest existing index plus 1, or 1 when none
     * exists. Returns the re-read order.
     */
    public JSONObject addCourse(int orderId) throws Exception {
        JSONArray existing = searchRead("restaurant.order.course",
                new JSONArray().put(new JSONArray().put("order_id").put("=").put(orderId)),
                new JSONArray().put("index"), "index desc");
        // Courses come "index desc", so the first row holds the highest index.
        int index = existing.length() == 0 ? 1 : existing.getJSONObject(0).optInt("index") + 1;
        JSONObject values = new JSONObject()
                .put("order_id", orderId)
                .put("index", index)
                .put("uuid", UUID.randomUUID().toString());
        create("restaurant.order.course", values);
        notifyOrderSynchronization(orderId);
        return readOrder(orderId);
    }

    /**
     * Replaces the order's general customer note with the given text, notifies and returns the
     * re-read order. Amounts are left untouched.
     */
    public JSONObject updateOrderNote(int orderId, String note) throws Exception {
        write("pos.order", new JSONArray().put(orderId),
                new JSONObject().put("general_customer_note", note));
        notifyOrderSynchronization(orderId);
        return readOrder(orderId);
    }

    /**
     * Sends an order's unsent quantities to the kitchen printers. It compares each line's quantity
     * with the last kitchen snapshot, enforces the configuration's resend cooldown and per-guest
     * item limit, routes the pending lines to the printers whose categories match, and prints
     * through iotClient. It then stores the new snapshot and sent time, fires the course, and
     * returns the re-read order. A journal, when given, records finished printers per dispatch so
     * a retried send skips them.
     */
    public JSONObject sendOrder(int orderId, Integer courseIndex, JSONObject posConfig,
                                IotBoxClient iotClient, KitchenDispatchJournal journal)
            throws Exception {
        // readOrder confirms the order exists and supplies the order name when pos_reference is
        // empty.
        JSONObject orderBootstrap = readOrder(orderId);
        if (orderBootstrap == null) throw new IOException("Pedido no encontrado.");
        JSONObject orderFields = fields("pos.order");
        // A raw read is still needed for fields readOrder does not expose, such as the preset,
        // user and snapshot text.
        JSONArray orderReadFields = available(orderFields,
                "lines", "name", "pos_reference", "tracking_number", "table_id", "config_id",
                "customer_count", "last_order_preparation_change", "oduo_sent_at",
                "employee_id", "user_id", "internal_note",
                "general_customer_note", "preset_id", "preset_time");
        JSONArray orderRecords = readRecords("pos.order", new JSONArray().put(orderId), orderReadFields);
        JSONObject order = orderRecords.getJSONObject(0);
        JSONArray lineIds = order.optJSONArray("lines");
        JSONArray lines = readRecords("pos.order.line", lineIds,
                new JSONArray().put("id").put("uuid").put("full_product_name").put("qty")
                        .put("note").put("customer_note")
                        .put("product_id").put("course_id").put("attribute_value_ids")
                        .put("combo_parent_id").put("combo_line_ids"));
        // An absent or unreadable snapshot leaves an empty baseline, so every line counts as
        // unsent.
        JSONObject baseline = new JSONObject();
        try {
            Object rawBaseline = order.opt("last_order_preparation_change");
            // The snapshot is stored as a JSON string. Odoo's false or "" leaves it empty.
            if (rawBaseline instanceof String && !((String) rawBaseline).isEmpty()) {
                baseline = new JSONObject((String) rawBaseline);
            }
        } catch (Exception ignored) {}
        // sentLines is updated below with new quantities and written back as the next snapshot.
        JSONObject sentLines = baseline.optJSONObject("lines");
        if (sentLines == null) sentLines = new JSONObject();

        // The configuration comes from the order, not from the posConfig argument.
        int configId = many2oneId(order.opt("config_id"));
        // A closed session stops the send before any printing or writing.
        requireOpenSession(configId);
        JSONObject configFields = fields("pos.config");
        JSONArray configReadFields = available(configFields,
                "name", "oduo_max_items_per_guest", "oduo_order_cooldown_minutes");
        JSONArray configRecords = readRecords("pos.config", new JSONArray().put(configId), configReadFields);
        JSONObject posConfigDetails = configRecords.length() == 0 ? new JSONObject()
                : configRecords.getJSONObject(0);
        // A negative or missing cooldown counts as 0, which disables the wait.
        int cooldownMinutes = Math.max(0, posConfigDetails.optInt("oduo_order_cooldown_minutes"));
        // oduo_sent_at holds the last send in UTC. The remaining wait is rounded up to whole
        // seconds.
        long cooldownRemaining = cooldownRemainingSeconds(
                cleanFalse(order.opt("oduo_sent_at")), cooldownMinutes);
        // Any remaining wait aborts the send with the number of seconds still to go.
        if (cooldownRemaining > 0) {
            throw new IOException("Espera " + cooldownRemaining + " s antes de volver a enviar el pedido.");
        }
        // Null sends every course. An index with no course record gives 0, which then matches only
        // lines without a course.
        int targetCourseId = courseIndex == null ? 0 : courseId(orderId, courseIndex, false);
        JSONArray sendLines = new JSONArray();
        Set<Integer> productIds = new HashSet<>();
        Map<Integer, String> uuidByLineId = new HashMap<>();
        // Maps each line id to its uuid so a child line can carry its parent's uuid onto the
        // ticket.
        for (int i = 0; i < lines.length(); i++) uuidByLineId.put(lines.optJSONObject(i).optInt("id"),
                lines.optJSONObject(i).optString("uuid"));
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            int currentCourseId = many2oneId(line.opt("course_id"));
            // With a course given, lines of other courses are left for later and not marked sent.
            if (courseIndex != null && currentCourseId != targetCourseId) continue;
            double quantity = line.optDouble("qty");
            double alreadySent = sentQuantity(sentLines, line.optString("uuid"));
            // Example: quantity 3 with 2 already sent leaves 1 to send. A quantity lowered below
            // what was sent gives 0 or less and is skipped.
            double pendingQuantity = quantity - alreadySent;
            // Fully sent lines are neither printed nor rewritten in the snapshot.
            if (pendingQuantity <= 0) continue;
            line.put("pending_quantity", pendingQuantity);
            int comboParentId = many2oneId(line.opt("combo_parent_id"));
            // Child lines name their parent by uuid, so the ticket can group them.
            if (comboParentId > 0) line.put("combo_parent_uuid", uuidByLineId.get(comboParentId));
            int productId = many2oneId(line.opt("product_id"));
            productIds.add(productId);
            sendLines.put(line);
            // The snapshot stores the full current quantity, not the pending part, so the next
            // send subtracts the right amount.
            sentLines.put(line.optString("uuid"), new JSONObject()
                    .put("uuid", line.optString("uuid"))
                    .put("name", line.optString("full_product_name"))
                    .put("basic_name", line.optString("full_product_name"))
                    .put("display_name", line.optString("full_product_name"))
                    .put("quantity", quantity)
                    .put("note", cleanFalse(line.opt("note")))
                    .put("customer_note", cleanFalse(line.opt("customer_note")))
                    .put("product_id", productId)
                    .put("attribute_value_names", new JSONArray())
                    .put("isCombo", nonEmpty(line.optJSONArray("combo_line_ids")))
                    .put("combo_parent_uuid", line.optString("combo_parent_uuid")));
        }
        // Nothing pending means nothing to print and raises an IOException before any printer is
        // contacted.
        if (sendLines.length() == 0) throw new IOException("No hay productos pendientes para enviar a cocina.");
        // The dispatch id depends only on the server, order, course and pending set, so a retry of
        // the same send reuses it.
        String dispatchId = dispatchId(orderId, courseIndex, sendLines);
        // Categories are read once for all pending products, combo children included, for both the
        // limit and the routing.
        Map<Integer, JSONArray> categoriesByProduct = productCategories(productIds);

        Set<Integer> attributeValueIds = new HashSet<>();
        for (int i = 0; i < sendLines.length(); i++) {
            collectIds(sendLines.optJSONObject(i).optJSONArray("attribute_value_ids"), attributeValueIds);
        }
        Map<Integer, JSONObject> attributeValues = relatedRecords(
                "product.template.attribute.value", attributeValueIds);

        // The per-guest limit applies only when the configuration sets a positive maximum.
        int maximumPerGuest = Math.max(0, posConfigDetails.optInt("oduo_max_items_per_guest"));
        if (maximumPerGuest > 0) {
            // Lines in exempt categories do not count against the limit. A server without the
            // exempt field exempts nothing.
            JSONArray exemptCategories = toJsonArray(orderingLimitExemptCategories());
            double limitedQuantity = 0;
            for (int i = 0; i < sendLines.length(); i++) {
                JSONObject line = sendLines.optJSONObject(i);
                // Only top-level lines count, so a menu counts as one item, not one per chosen
                // part.
                if (line == null || many2oneId(line.opt("combo_parent_id")) != 0) continue;
                int productId = many2oneId(line.opt("product_id"));
                JSONArray productCategories = categoriesByProduct.get(productId);
                if (intersects(productCategories, exemptCategories)) continue;
                limitedQuantity += line.optDouble("pending_quantity");
            }
            // Example: a maximum of 3 with 2 guests allows 6 items, so 7 pending items are
            // refused. A guest count below 1 counts as 1.
            int guestCount = Math.max(1, order.optInt("customer_count", 1));
            int allowed = maximumPerGuest * guestCount;
            if (limitedQuantity > allowed) {
                throw new IOException("Máximo " + maximumPerGuest + " productos por comensal ("
                        + allowed + " para esta mesa). Las categorías exentas no cuentan.");
            }
        }

        // Printers come from the caller-supplied posConfig, not from this server read.
        JSONArray printers = posConfig == null ? null : posConfig.optJSONArray("printers");
        if (printers == null || printers.length() == 0 || iotClient == null) {
            throw new IOException("No hay impresoras de comandas conectadas al IoT Box.");
        }
        // When set, the runtime identifier replaces every printer's own device_identifier, so all
        // groups go to that device.
        String runtimePrinterIdentifier = posConfig.optString("runtime_printer_identifier");
        int routedGroups = 0;
        for (int i = 0; i < printers.length(); i++) {
            JSONObject printer = printers.optJSONObject(i);
            if (printer == null) continue;
            JSONArray allowedCategories = printer.optJSONArray("product_categories_ids");
            JSONArray matchingLines = new JSONArray();
            for (int lineIndex = 0; lineIndex < sendLines.length(); lineIndex++) {
                JSONObject line = sendLines.optJSONObject(lineIndex);
                if (line == null) continue;
                int lineProductId = many2oneId(line.opt("product_id"));
                JSONArray productCategories = categoriesByProduct.get(lineProductId);
                // A printer without categories takes every line. Otherwise it takes lines sharing
                // at least one category with it, and a line may go to several printers.
                if (allowedCategories == null || allowedCategories.length() == 0
                        || intersects(allowedCategories, productCategories)) {
                    matchingLines.put(kitchenLine(line, attributeValues));
                }
            }
            if (matchingLines.length() == 0) continue;
            // The device identifier is resolved before the journal check, since it is part of the
            // journal key.
            String deviceIdentifier = runtimePrinterIdentifier.isEmpty()
                    ? printer.optString("device_identifier") : runtimePrinterIdentifier;
            // A printer that would receive lines but has no device identifier stops the whole
            // send.
            if (deviceIdentifier.isEmpty()) {
                throw new IOException("El IoT Box no publicó una impresora conectada.");
            }
            // The key pairs the printer id with its device, so a change of device prints again.
            String printerKey = printer.optInt("id") + ":" + deviceIdentifier;
            // A printer already done for this dispatch is counted as routed without printing
            // again.
            if (journal != null && journal.isCompleted(dispatchId, printerKey)) {
                routedGroups++;
                continue;
            }
            // pos_reference is preferred as the ticket's order name, falling back to the order
            // name.
            String orderName = cleanFalse(order.opt("pos_reference"));
            if (orderName.isEmpty()) orderName = orderBootstrap.optString("name");
            // The employee on the order is preferred, and the order's user is the fallback.
            String employeeName = many2oneName(order.opt("employee_id"));
            if (employeeName.isEmpty()) employeeName = many2oneName(order.opt("user_id"));
            // The preset name is re-read in the session language, falling back to the many2one
            // display name.
            String presetName = translatedPresetName(order.opt("preset_id"));
            String presetTime = cleanFalse(order.opt("preset_time"));
            // Any language starting with "es" gets the Spanish labels. Every other language gets
            // English.
            boolean spanish = sessionLanguage.toLowerCase(Locale.ROOT).startsWith("es");
            JSONObject labels = new JSONObject()
                    .put("order", spanish ? "Pedido" : "Order")
                    .put("by", spanish ? "Por:" : "By:")
                    .put("new", spanish ? "NUEVO" : "NEW")
                    .put("duplicate", spanish ? "DUPLICADO" : "DUPLICATE")
                    .put("internal_note", spanish ? "NOTA INTERNA" : "INTERNAL NOTE")
                    .put("customer_note", spanish ? "NOTA DE CLIENTE" : "CUSTOMER NOTE");
            // The ticket time uses the device's default time zone, formatted as HH:mm.
            JSONObject receipt = new JSONObject()
                    .put("pos_reference", orderName)
                    .put("config_name", posConfigDetails.optString("name"))
                    .put("time", new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()))
                    .put("tracking_number", cleanFalse(order.opt("tracking_number")))
                    .put("employee_name", employeeName)
                    .put("preset_name", presetName)
                    .put("preset_time", presetTime)
                    .put("table_name", many2oneName(order.opt("table_id")))
                    .put("internal_note", cleanFalse(order.opt("internal_note")))
                    .put("general_customer_note", cleanFalse(order.opt("general_customer_note")))
                    .put("reprint", false)
                    .put("lang", sessionLanguage)
                    .put("language", sessionLanguage)
                    .put("locale", sessionLanguage)
                    .put("labels", labels)
                    .put("changes", new JSONObject()
                            .put("title", labels.optString("new"))
                            .put("data", matchingLines));
            // The dispatch id goes with the print job alongside the printer's device and the
            // ticket.
            iotClient.printKitchen(new JSONObject()
                    .put("dispatch_uuid", dispatchId)
                    .put("device_identifier", deviceIdentifier)
                    .put("lang", sessionLanguage)
                    .put("language", sessionLanguage)
                    .put("receipts", new JSONArray().put(receipt)));
            // A printer is marked done only after printKitchen returns. A failure throws before
            // this, leaving earlier printers marked and nothing written to the server.
            if (journal != null) journal.markCompleted(dispatchId, printerKey);
            routedGroups++;
        }
        // No matching printer at all raises an IOException, and the snapshot is not written.
        if (routedGroups == 0) throw new IOException("Ninguna impresora acepta las categorías de estos productos.");
        // UTC text in the same "yyyy-MM-dd HH:mm:ss" pattern that cooldownRemainingSeconds parses.
        String sentAt = odooUtcNow();
        // The snapshot keeps the lines, both notes and the send time as serverDate.
        baseline.put("lines", sentLines)
                .put("general_customer_note", cleanFalse(order.opt("general_customer_note")))
                .put("internal_note", cleanFalse(order.opt("internal_note")))
                .put("metadata", new JSONObject().put("serverDate", sentAt));
        JSONObject orderUpdate = new JSONObject().put("last_order_preparation_change", baseline.toString());
        // oduo_sent_at is written only on servers that define it. Without it, the cooldown finds
        // no send time and never blocks.
        if (orderFields.has("oduo_sent_at")) orderUpdate.put("oduo_sent_at", sentAt);
        write("pos.order", new JSONArray().put(orderId), orderUpdate);
        // Sending a single existing course marks it fired, and readOrder then shows all its lines
        // as printed.
        if (targetCourseId > 0) {
            write("restaurant.order.course", new JSONArray().put(targetCourseId),
                    new JSONObject().put("fired", true));
        }
        notifyOrderSynchronization(orderId);
        if (journal != null) {
            // The journal is cleared once everything is written. A failure to clear is ignored
            // because the send itself is complete.
            try { journal.clear(dispatchId); } catch (IOException ignored) {}
        }
        // Returns the order re-read, with printed flags updated from the new snapshot.
        return readOrder(orderId);
    }

    /**
     * Derives a stable id for one kitchen send. Example identity:
     * "<base>|<db>|order:42|course:all|<uuidA>:2|<uuidB>:1", hashed with UUID.nameUUIDFromBytes
     * into a name-based UUID.
     */
    private String dispatchId(int orderId, Integer courseIndex, JSONArray lines) {
        StringBuilder identity = new StringBuilder(baseUrl).append('|')
                .append(database).append("|order:").append(orderId)
                .append("|course:").append(courseIndex == null ? "all" : courseIndex);
        // A sorted set makes the id independent of line order.
        TreeSet<String> entries = new TreeSet<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null) continue;
            // Pending quantities are part of the identity, so adding more of a line gives a new
            // dispatch id.
            entries.add(line.optString("uuid") + ":"
                    + formatQuantity(line.optDouble("pending_quantity")));
        }
        for (String entry : entries) identity.append('|').append(entry);
        // The same text gives the same UUID, which lets the journal recognise a retried send.
        return UUID.nameUUIDFromBytes(identity.toString().getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Moves an order to another table of the same configuration. If the target has no draft order,
     * only table_id changes. Otherwise every source line moves into the target's newest draft with
     * its course cleared, the source order is deleted, and the target is recomputed and returned.
     */
    public JSONObject moveOrder(int orderId, int targetTableId) throws Exception {
        JSONArray sourceRecords = readRecords("pos.order",
                new JSONArray().put(orderId), new JSONArray().put("config_id").put("lines"));
        if (sourceRecords.length() == 0) throw new IOException("Pedido no encontrado.");
        JSONObject source = sourceRecords.getJSONObject(0);
        int configId = many2oneId(source.opt("config_id"));
        JSONArray targetDomain = new JSONArray()
                .put(new JSONArray().put("config_id").put("=").put(configId))
                .put(new JSONArray().put("table_id").put("=").put(targetTableId))
                .put(new JSONArray().put("state").put("=").put("draft"));
        JSONArray existingOrders = searchRead("pos.order", targetDomain,
                new JSONArray().put("id"), "id desc");

        // A free target table just changes the order's table.
        if (existingOrders.length() == 0) {
            write("pos.order", new JSONArray().put(orderId), new JSONObject().put("table_id", targetTableId));
            notifyOrderSynchronization(orderId);
            return readOrder(orderId);
        }

        int targetOrderId = existingOrders.getJSONObject(0).optInt("id");
        // Moving an order onto its own table changes nothing.
        if (targetOrderId == orderId) return readOrder(orderId);
        JSONArray lines = source.optJSONArray("lines");
        if (lines != null && lines.length() > 0) {
            // Courses belong to orders, so moved lines drop theirs with false instead of pointing
            // at the source order's courses.
            write("pos.order.line", lines,
                    new JSONObject().put("order_id", targetOrderId).put("course_id", false));
        }
        // The emptied source order is deleted once its lines have moved.
        unlink("pos.order", new JSONArray().put(orderId));
        recomputeOrder(targetOrderId);
        notifyOrderSynchronization(targetOrderId);
        return readOrder(targetOrderId);
    }

    /**
     * Moves chosen quantities of lines to another table's draft order, creating that order in the
     * configuration's current session if needed. Each selection is {line_id, quantity}. A line is
     * moved whole when the quantity covers it, otherwise it is reduced and a proportional copy is
     * created on the target. Both orders are recomputed and notified, and the source order is
     * returned.
     */
    public JSONObject splitOrder(int orderId, JSONArray selectedLines, int targetTableId)
            throws Exception {
        JSONArray sourceRecords = readRecords("pos.order",
                new JSONArray().put(orderId), new JSONArray().put("config_id").put("customer_count"));
        if (sourceRecords.length() == 0) throw new IOException("Pedido no encontrado.");
        JSONObject source = sourceRecords.getJSONObject(0);
        int configId = many2oneId(source.opt("config_id"));

        JSONArray targetDomain = new JSONArray()
                .put(new JSONArray().put("config_id").put("=").put(configId))
                .put(new JSONArray().put("table_id").put("=").put(targetTableId))
                .put(new JSONArray().put("state").put("=").put("draft"));
        JSONArray existingTarget = searchRead("pos.order", targetDomain,
                new JSONArray().put("id"), "id desc");
        int targetOrderId;
        // An existing draft on the target table receives the lines. Otherwise a new order is
        // created below.
        if (existingTarget.length() > 0) {
            targetOrderId = existingTarget.getJSONObject(0).optInt("id");
        } else {
            // The new order's session is the configuration's current session.
            JSONArray configRecords = readRecords("pos.config", new JSONArray().put(configId),
                    new JSONArray().put("current_session_id"));
            // The source's guest count is copied onto the new order.
            targetOrderId = create("pos.order", new JSONObject()
                    .put("session_id", many2oneId(configRecords.getJSONObject(0).opt("current_session_id")))
                    .put("table_id", targetTableId)
                    .put("customer_count", source.optInt("customer_count", 1))
                    .put("uuid", UUID.randomUUID().toString())
                    .put("amount_paid", 0)
                    .put("amount_return", 0)
                    .put("amount_tax", 0)
                    .put("amount_total", 0));
        }

        // These fields cover both the whole-line move and the copy of a partial one.
        JSONArray lineFields = new JSONArray().put("qty").put("product_id")
                .put("full_product_name").put("price_unit").put("discount").put("tax_ids")
                .put("attribute_value_ids").put("note").put("combo_line_ids")
                .put("combo_item_id").put("combo_id");
        // Selections are processed one by one, each with its own reads and writes.
        for (int i = 0; i < selectedLines.length(); i++) {
            JSONObject selection = selectedLines.getJSONObject(i);
            int lineId = selection.optInt("line_id");
            JSONArray currentLineRecords = readRecords("pos.order.line",
                    new JSONArray().put(lineId), lineFields);
            // A line that can no longer be read is skipped instead of failing the split.
            if (currentLineRecords.length() == 0) continue;
            double currentQuantity = currentLineRecords.getJSONObject(0).optDouble("qty");
            // A missing quantity defaults to the line's own quantity, which moves the whole line.
            double splitQuantity = selection.optDouble("quantity", currentQuantity);
            // A combo's child lines go with it, so the menu's value follows the menu line.
            JSONArray comboLines = readRecords("pos.order.line",
                    currentLineRecords.getJSONObject(0).optJSONArray("combo_line_ids"), lineFields);
            // A requested quantity equal to or above the line's quantity moves the whole line, and
            // a missing quantity means the whole line. A smaller quantity is taken off the line
            // and added to the target as a copy of it, and of its combo lines, without a course.
            if (splitQuantity >= currentQuantity) {
                // The parent line and its combo children move together, so the menu stays intact.
                JSONArray moving = new JSONArray().put(lineId);
                for (int c = 0; c < comboLines.length(); c++) moving.put(comboLines.getJSONObject(c).optInt("id"));
                write("pos.order.line", moving,
                        new JSONObject().put("order_id", targetOrderId).put("course_id", false));
            } else {
                // Reduces the source line through updateOrderLine, which also scales its combo
                // children, re-taxes them, recomputes and notifies the source order.
                updateOrderLine(orderId, lineId,
                        new JSONObject().put("quantity", currentQuantity - splitQuantity));
                int parentCopyId = 0;
                // c = -1 is the parent line, handled first so its copy id exists before the child
                // copies point to it.
                for (int c = -1; c < comboLines.length(); c++) {
                    JSONObject line = c < 0 ? currentLineRecords.getJSONObject(0) : comboLines.getJSONObject(c);
                    // Example: splitting 1 of 3 menus copies the parent with quantity 1 and a
                    // child of quantity 6 with quantity 2.
                    double copyQuantity = line.optDouble("qty") * splitQuantity / currentQuantity;
                    JSONObject totals = taxTotals(line.optJSONArray("tax_ids"),
                            line.optDouble("price_unit") * (1 - line.optDouble("discount") / 100.0),
                            copyQuantity);
                    JSONObject copy = new JSONObject()
                            .put("order_id", targetOrderId)
                            .put("product_id", many2oneId(line.opt("product_id")))
                            .put("full_product_name", line.optString("full_product_name"))
                            .put("qty", copyQuantity)
                            .put("price_unit", line.optDouble("price_unit"))
                            .put("price_subtotal", totals.optDouble("excluded"))
                            .put("price_subtotal_incl", totals.optDouble("included"))
                            .put("discount", line.optDouble("discount"))
                            .put("tax_ids", replaceCommand(line.optJSONArray("tax_ids")))
                            .put("attribute_value_ids", replaceCommand(line.optJSONArray("attribute_value_ids")))
                            .put("note", line.opt("note"))
                            .put("uuid", UUID.randomUUID().toString());
                    // Child copies are linked to the parent copy, not to the original parent.
                    if (c >= 0) copy.put("combo_parent_id", parentCopyId)
                            .put("combo_item_id", many2oneId(line.opt("combo_item_id")))
                            .put("combo_id", many2oneId(line.opt("combo_id")));
                    int copyId = create("pos.order.line", copy);
                    // Only the parent's copy id is kept, for the children that follow.
                    if (c < 0) parentCopyId = copyId;
                }
            }
        }
        // Both orders are recomputed, since lines left one and joined the other.
        recomputeOrder(orderId);
        recomputeOrder(targetOrderId);
        notifyOrderSynchronization(orderId);
        notifyOrderSynchronization(targetOrderId);
        return readOrder(orderId);
    }

    /**
     * Finds where the configuration's IoT proxy lives and returns it with the configuration's
     * printer records. The first non-empty proxy address wins: the configuration's own proxy_ip,
     * then the first printer's proxy_ip, then the IoT devices, including the single
     * iface_printer_id. A configuration that cannot be read gives an empty object.
     */
    public JSONObject iotConfig(int configId) throws Exception {
        JSONObject fields = fields("pos.config");
        JSONArray selected = available(fields, "id", "name", "printer_ids", "iot_device_ids",
                "iface_printer_id", "proxy_ip");
        JSONArray configs = readRecords("pos.config", new JSONArray().put(configId), selected);
        if (configs.length() == 0) return new JSONObject();
        JSONObject config = configs.getJSONObject(0);
        // Without printers, the printer list is empty and the search goes on to the devices.
        JSONArray printerIds = config.optJSONArray("printer_ids");
        if (printerIds == null) printerIds = new JSONArray();
        JSONArray printerDetails = new JSONArray();
        // cleanFalse turns an unset proxy_ip into "", which keeps the search going.
        String proxyUrl = cleanFalse(config.opt("proxy_ip"));
        if (printerIds.length() > 0) {
            JSONObject printerFields = fields("pos.printer");
            JSONArray printerSelected = available(printerFields, "id", "name", "printer_type",
                    "proxy_ip", "device_identifier", "device_id", "product_categories_ids");
            printerDetails = readRecords("pos.printer", printerIds, printerSelected);
            // The loop stops at the first printer with a proxy address.
            for (int i = 0; i < printerDetails.length() && proxyUrl.isEmpty(); i++) {
                proxyUrl = cleanFalse(printerDetails.optJSONObject(i).opt("proxy_ip"));
            }
        }
        // Devices are consulted only when neither the configuration nor any printer gave an
        // address.
        if (proxyUrl.isEmpty()) {
            JSONArray deviceIds = config.optJSONArray("iot_device_ids");
            // The single iface_printer_id is added to the device ids so that it is searched as
            // well.
            int legacyPrinterId = many2oneId(config.opt("iface_printer_id"));
            if (legacyPrinterId > 0) {
                if (deviceIds == null) deviceIds = new JSONArray();
                deviceIds.put(legacyPrinterId);
            }
            if (deviceIds != null && deviceIds.length() > 0) {
                JSONObject deviceFields = fields("iot.device");
                JSONArray deviceSelected = available(deviceFields, "id", "identifier", "iot_ip",
                        "connected_status", "type");
                JSONArray devices = readRecords("iot.device", deviceIds, deviceSelected);
                for (int i = 0; i < devices.length() && proxyUrl.isEmpty(); i++) {
                    proxyUrl = cleanFalse(devices.optJSONObject(i).opt("iot_ip"));
                }
            }
        }
        // printers holds the full printer records read above, which sendOrder can use for routing.
        return new JSONObject()
                .put("proxy_url", proxyUrl)
                .put("printers", printerDetails);
    }

    /**
     * Adds one to the order's pre-bill print counter and returns the re-read order.
     */
    public JSONObject markPrebill(int orderId) throws Exception {
        JSONArray orders = readRecords("pos.order", new JSONArray().put(orderId),
                new JSONArray().put("nb_print"));
        // An unreadable order counts as 0 prints, so the write stores 1.
        int printCount = orders.length() == 0 ? 0 : orders.getJSONObject(0).optInt("nb_print");
        write("pos.order", new JSONArray().put(orderId),
                new JSONObject().put("nb_print", printCount + 1));
        return readOrder(orderId);
    }

    /**
     * Finds the course record of an order by index, newest first, and optionally creates it when
     * missing. Returns 0 when it is missing and creation is not requested.
     */
    private int courseId(int orderId, int index, boolean createWhenMissing) throws Exception {
        JSONArray domain = new JSONArray()
                .put(new JSONArray().put("order_id").put("=").put(orderId))
                .put(new JSONArray().put("index").put("=").put(index));
        // Several records with the same index resolve to the one with the highest id.
        JSONArray existing = searchRead("restaurant.order.course", domain,
                new JSONArray().put("id"), "id desc");
        if (existing.length() > 0) return existing.getJSONObject(0).optInt("id");
        // sendOrder passes false so that sending an unknown course creates nothing.
        if (!createWhenMissing) return 0;
        return create("restaurant.order.course", new JSONObject()
                .put("order_id", orderId)
                .put("index", index)
                .put("uuid", UUID.randomUUID().toString()));
    }

    /**
     * Gives a line's tax-excluded and tax-included totals for a unit price and quantity. Without
     * taxes both equal price times quantity (2.5 × 4 gives 10 for both). Otherwise account.tax
     * compute_all is asked, and price-included taxes are handled on the server.
     */
    private JSONObject taxTotals(JSONArray taxIds, double unitPrice, double quantity)
            throws Exception {
        // A missing or empty tax list needs no server call.
        if (taxIds == null || taxIds.length() == 0) {
            double total = unitPrice * quantity;
            return new JSONObject().put("excluded", total).put("included", total);
        }
        // handle_price_include lets the server treat taxes marked as included in the price.
        JSONObject kwargs = new JSONObject()
                .put("quantity", quantity)
                .put("handle_price_include", true);
        // args is [taxIds, unitPrice]: the tax records, then the price to tax.
        Object result = callKw("account.tax", "compute_all",
                new JSONArray().put(taxIds).put(unitPrice), kwargs);
        if (!(result instanceof JSONObject)) throw new IOException("Odoo no pudo calcular los impuestos.");
        JSONObject total = (JSONObject) result;
        // Missing totals in the answer fall back to the untaxed price times quantity.
        return new JSONObject()
                .put("excluded", total.optDouble("total_excluded", unitPrice * quantity))
                .put("included", total.optDouble("total_included", unitPrice * quantity));
    }

    /**
     * Sets an order's amount_total and amount_tax from the sums of its stored line amounts.
     * Example: lines of 10 / 12.1 and 5 / 5 give an untaxed 15, a total of 17.1 and a tax of 2.1.
     */
    private void recomputeOrder(int orderId) throws Exception {
        JSONArray orders = readRecords("pos.order", new JSONArray().put(orderId),
                new JSONArray().put("lines"));
        // An order that cannot be read is left alone.
        if (orders.length() == 0) return;
        JSONArray lineIds = orders.getJSONObject(0).optJSONArray("lines");
        JSONArray lines = readRecords("pos.order.line", lineIds,
                new JSONArray().put("price_subtotal").put("price_subtotal_incl"));
        double total = 0, untaxed = 0;
        for (int i = 0; i < lines.length(); i++) {
            untaxed += lines.getJSONObject(i).optDouble("price_subtotal");
            total += lines.getJSONObject(i).optDouble("price_subtotal_incl");
        }
        // An order with no lines gets zero totals written.
        write("pos.order", new JSONArray().put(orderId),
                new JSONObject().put("amount_tax", total - untaxed).put("amount_total", total));
    }

    /**
     * Asks the server to broadcast a synchronisation for the order's configuration and session so
     * that other POS clients refresh. It needs both ids, and any failure is swallowed so it can
     * never fail the change that came before it.
     */
    private void notifyOrderSynchronization(int orderId) {
        try {
            JSONArray orders = readRecords("pos.order", new JSONArray().put(orderId),
                    new JSONArray().put("config_id").put("session_id"));
            if (orders.length() == 0) return;
            JSONObject order = orders.optJSONObject(0);
            int configId = many2oneId(order.opt("config_id"));
            int sessionId = many2oneId(order.opt("session_id"));
            // Orders without a configuration or session send no notification.
            if (configId <= 0 || sessionId <= 0) return;
            // args is [[configId], sessionId, 0].
            callKw("pos.config", "notify_synchronisation",
                    new JSONArray().put(new JSONArray().put(configId)).put(sessionId).put(0),
                    new JSONObject());
        } catch (Exception ignored) {
            // Notification failures are ignored.
        }
    }

    /**
     * Reads records by id in the session language. An empty or null id list returns an empty array
     * without a request, which callers such as readOrder and splitOrder rely on when a field is
     * empty.
     */
    private JSONArray readRecords(String model, JSONArray ids, JSONArray fields)
            throws Exception {
        // Skipping the call also avoids sending a read with no ids.
        if (ids == null || ids.length() == 0) return new JSONArray();
        // languageContext wraps the language as {"context": {"lang": ...}}.
        Object result = callKw(model, "read", new JSONArray().put(ids).put(fields), languageContext());
        if (!(result instanceof JSONArray)) throw new IOException("Odoo no devolvió registros de " + model + ".");
        return (JSONArray) result;
    }

    /**
     * Gives the preset's name in the session language, falling back to the name in the many2one
     * pair. Any read failure falls back too.
     */
    private String translatedPresetName(Object presetValue) {
        String fallback = many2oneName(presetValue);
        int presetId = many2oneId(presetValue);
        // A missing preset returns the fallback, which is "" when the value is not a pair.
        if (presetId <= 0) return fallback;
        try {
            // The language is passed here instead of relying on the session's default.
            JSONObject context = new JSONObject().put("lang", sessionLanguage);
            Object result = callKw("pos.preset", "read",
                    new JSONArray().put(new JSONArray().put(presetId))
                            .put(new JSONArray().put("name")),
                    new JSONObject().put("context", context));
            if (result instanceof JSONArray && ((JSONArray) result).length() > 0) {
                String name = cleanFalse(((JSONArray) result).optJSONObject(0).opt("name"));
                if (!name.isEmpty()) return name;
            }
        } catch (Exception ignored) {
            // Falls back to the many2one display name.
        }
        return fallback;
    }

    /**
     * Creates one record and returns its id. The server may answer with a bare id or a list of
     * ids, and the first one is used.
     */
    private int create(String model, JSONObject values) throws Exception {
        Object result = callKw(model, "create", new JSONArray().put(values), new JSONObject());
        // A numeric result is taken as the new id.
        if (result instanceof Number) return ((Number) result).intValue();
        // A list result gives its first id. An empty list gives 0.
        if (result instanceof JSONArray) return ((JSONArray) result).optInt(0);
        throw new IOException("Odoo no pudo crear " + model + ".");
    }

    /**
     * Writes the same values to every id in ids. Anything other than a true result raises an
     * IOException naming the model.
     */
    private void write(String model, JSONArray ids, JSONObject values) throws Exception {
        Object result = callKw(model, "write", new JSONArray().put(ids).put(values), new JSONObject());
        // A false result and a non-boolean result both count as failure.
        if (!(result instanceof Boolean) || !((Boolean) result)) {
            throw new IOException("Odoo no pudo actualizar " + model + ".");
        }
    }

    /**
     * Deletes the given records. Anything other than a true result raises an IOException.
     */
    private void unlink(String model, JSONArray ids) throws Exception {
        Object result = callKw(model, "unlink", new JSONArray().put(ids), new JSONObject());
        if (!(result instanceof Boolean) || !((Boolean) result)) {
            throw new IOException("Odoo no pudo eliminar " + model + ".");
        }
    }

    /**
     * Builds Odoo's x2many command list [[6, 0, ids]], which replaces the whole relation with
     * exactly these ids. A null list becomes [], which clears the relation.
     */
    private static JSONArray replaceCommand(JSONArray ids) {
        return new JSONArray()
                .put(new JSONArray().put(6).put(0).put(ids == null ? new JSONArray() : ids));
    }

    /**
     * Maps each product id to its POS category ids, with the single-category field as fallback. An
     * empty set gives an empty map without a request.
     */
    private Map<Integer, JSONArray> productCategories(Set<Integer> productIds) throws Exception {
        Map<Integer, JSONArray> result = new HashMap<>();
        if (productIds.isEmpty()) return result;
        JSONArray ids = new JSONArray();
        for (int productId : productIds) ids.put(productId);
        JSONObject fields = fields("product.product");
        JSONArray selected = available(fields, "id", "pos_categ_ids", "pos_categ_id");
        JSONArray records = readRecords("product.product", ids, selected);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null) continue;
            // Products whose multi-category field is empty fall back to pos_categ_id, the same
            // rule catalog uses.
            JSONArray categories = many2many(record.opt("pos_categ_ids"));
            if (categories.length() == 0) {
                int legacy = many2oneId(record.opt("pos_categ_id"));
                if (legacy > 0) categories.put(legacy);
            }
            result.put(record.optInt("id"), categories);
        }
        return result;
    }

    /**
     * Collects the ids of categories whose order limit does not apply. Servers without that field
     * give an empty set, so every category counts.
     */
    private Set<Integer> orderingLimitExemptCategories() throws Exception {
        Set<Integer> result = new HashSet<>();
        JSONObject fields = fields("pos.category");
        // Checking the field first avoids a search on an unknown field, which the server would
        // reject.
        if (!fields.has("oduo_order_limit_exempt")) return result;
        JSONArray records = searchRead("pos.category",
                new JSONArray().put(new JSONArray()
                        .put("oduo_order_limit_exempt").put("=").put(true)),
                new JSONArray().put("id"), "id asc");
        for (int i = 0; i < records.length(); i++) {
            result.add(records.optJSONObject(i).optInt("id"));
        }
        return result;
    }

    /**
     * Shapes one pending line for a kitchen ticket. The quantity is the pending part, falling back
     * to the line quantity and then to 1, and attribute value ids are turned into names. Values
     * missing from the map are left out.
     */
    private static JSONObject kitchenLine(JSONObject line,
                                          Map<Integer, JSONObject> attributeValues) throws Exception {
        // Only the unsent part of the quantity is printed.
        double quantity = line.optDouble("pending_quantity", line.optDouble("qty", 1));
        String note = cleanFalse(line.opt("note"));
        JSONArray displayedAttributes = new JSONArray();
        JSONArray attributeIds = line.optJSONArray("attribute_value_ids");
        if (attributeIds != null) {
            for (int i = 0; i < attributeIds.length(); i++) {
                JSONObject attribute = attributeValues.get(attributeIds.optInt(i));
                if (attribute != null) {
                    displayedAttributes.put(attribute.optString("name",
                            attribute.optString("display_name")));
                }
            }
        }
        return new JSONObject()
                .put("id", line.optInt("id"))
                .put("uuid", line.optString("uuid"))
                .put("name", line.optString("full_product_name"))
                .put("basic_name", line.optString("full_product_name"))
                .put("display_name", line.optString("full_product_name"))
                .put("qty", quantity)
                .put("quantity", quantity)
                .put("note", note)
                .put("customer_note", cleanFalse(line.opt("customer_note")))
                .put("product_id", many2oneId(line.opt("product_id")))
                .put("attribute_value_names", displayedAttributes)
                .put("isCombo", nonEmpty(line.optJSONArray("combo_line_ids")))
                .put("combo_parent_uuid", line.optString("combo_parent_uuid"));
    }

    /**
     * Finds how much of a line the last snapshot recorded as sent. A key matches when it equals
     * the uuid, when it starts with the uuid followed by " - ", or when its entry holds that uuid.
     * The first match wins, and no match gives 0.
     */
    private static double sentQuantity(JSONObject sentLines, String uuid) {
        if (sentLines == null || uuid == null || uuid.isEmpty()) return 0;
        Iterator<String> keys = sentLines.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = sentLines.optJSONObject(key);
            // Every accepted match also requires an entry object, since the quantity is read from
            // it.
            if ((key.equals(uuid) || key.startsWith(uuid + " - ")
                    || (entry != null && uuid.equals(entry.optString("uuid")))) && entry != null) {
                return entry.optDouble("quantity", 0);
            }
        }
        return 0;
    }

    /**
     * Copies a set of ids into a JSON array in the set's iteration order.
     */
    private static JSONArray toJsonArray(Set<Integer> values) {
        JSONArray array = new JSONArray();
        for (int value : values) array.put(value);
        return array;
    }

    /**
     * Gives the seconds left before an order may be sent again. It parses the UTC send time, adds
     * the cooldown and subtracts the current time. No cooldown, no send time, an unreadable time
     * or a passed deadline all give 0.
     */
    static long cooldownRemainingSeconds(String sentAt, int minutes) {
        if (minutes <= 0 || sentAt == null || sentAt.isEmpty()) return 0;
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            long sentAtMillis = parser.parse(sentAt).getTime();
            // The long literal keeps the multiplication from overflowing int for large minute
            // values.
            long endMillis = sentAtMillis + minutes * 60_000L;
            long remaining = endMillis - System.currentTimeMillis();
            // Rounds up to whole seconds: 1 ms left gives 1 and 60000 ms gives 60.
            return Math.max(0, (remaining + 999) / 1000);
        } catch (Exception ignored) {
            // An unreadable send time gives 0, so it never blocks a send.
            return 0;
        }
    }

    /**
     * Current time in UTC as "yyyy-MM-dd HH:mm:ss", the format cooldownRemainingSeconds reads
     * back.
     */
    private static String odooUtcNow() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    /**
     * Prints whole numbers without decimals and others with two: 2.0 gives "2" and 1.5 gives
     * "1.50". Used on kitchen labels and in dispatch ids.
     */
    private static String formatQuantity(double value) {
        return value == Math.rint(value)
                ? String.valueOf((int) value)
                : String.format(Locale.US, "%.2f", value);
    }

    /**
     * True when any id in values is also in allowed. Either list being null gives false.
     */
    private static boolean intersects(JSONArray values, JSONArray allowed) {
        if (values == null || allowed == null) return false;
        Set<Integer> allowedIds = new HashSet<>();
        for (int i = 0; i < allowed.length(); i++) allowedIds.add(allowed.optInt(i));
        for (int i = 0; i < values.length(); i++) {
            if (allowedIds.contains(values.optInt(i))) return true;
        }
        return false;
    }

    /**
     * Reads the given records of a model by id, asking only for the display fields the model
     * defines, and maps them by id. An empty set gives an empty map without a request.
     */
    private Map<Integer, JSONObject> relatedRecords(String model, Set<Integer> ids)
            throws Exception {
        Map<Integer, JSONObject> result = new HashMap<>();
        if (ids.isEmpty()) return result;
        JSONObject fields = fields(model);
        // Fields such as icon or color are requested only where the model has them.
        JSONArray selected = available(fields, "id", "name", "display_name", "icon", "color", "sequence");
        JSONArray idArray = new JSONArray();
        for (int id : ids) idArray.put(id);
        JSONArray records = readRecords(model, idArray, selected);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null) result.put(record.optInt("id"), record);
        }
        return result;
    }

    /**
     * Adds each positive id in source to target. Non-numeric entries read as 0 and are skipped.
     */
    private static void collectIds(JSONArray source, Set<Integer> target) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) {
            int id = source.optInt(i);
            if (id > 0) target.add(id);
        }
    }

    /**
     * Turns ids into their records, in id order, skipping ids not in the map and repeated ids.
     */
    private static JSONArray resolved(JSONArray ids, Map<Integer, JSONObject> records) {
        JSONArray result = new JSONArray();
        appendResolved(result, ids, records);
        return result;
    }

    /**
     * Appends records for ids to result, in id order. Ids without a record, and ids whose record
     * is already in result, are skipped.
     */
    private static void appendResolved(JSONArray result, JSONArray ids,
                                       Map<Integer, JSONObject> records) {
        if (ids == null) return;
        // Ids already in result count as present, so a second call only adds new ones.
        Set<Integer> existing = new HashSet<>();
        for (int i = 0; i < result.length(); i++) {
            JSONObject item = result.optJSONObject(i);
            if (item != null) existing.add(item.optInt("id"));
        }
        for (int i = 0; i < ids.length(); i++) {
            int id = ids.optInt(i);
            JSONObject record = records.get(id);
            // Set.add returns false for an id already seen, which skips duplicates within ids too.
            if (record != null && existing.add(id)) result.put(record);
        }
    }

    /**
     * True only for a non-null array with at least one element.
     */
    private static boolean nonEmpty(JSONArray value) {
        return value != null && value.length() > 0;
    }

    /**
     * Turns a JSON value into trimmed text, with Odoo's false, JSON null, null and the texts
     * "false" and "null" all giving "". Example: 5 gives "5".
     */
    private static String cleanFalse(Object value) {
        if (value == null || value == JSONObject.NULL || Boolean.FALSE.equals(value)) return "";
        String text = String.valueOf(value).trim();
        // The text check also catches values that arrive as the strings "false" or "null".
        return text.equals("false") || text.equals("null") ? "" : text;
    }

    /**
     * Returns the name half of an [id, name] pair. false or any other value gives "".
     */
    private static String many2oneName(Object value) {
        return value instanceof JSONArray ? ((JSONArray) value).optString(1) : "";
    }

    /**
     * Collects the line uuids recorded in a kitchen snapshot string. Each entry's own uuid is used
     * when present; otherwise the key is taken up to " - ", so "abc - 1" gives "abc". Anything
     * unreadable gives what was collected so far.
     */
    private static Set<String> sentUuids(Object baseline) {
        Set<String> result = new HashSet<>();
        if (!(baseline instanceof String) || ((String) baseline).isEmpty()) return result;
        try {
            JSONObject sent = new JSONObject((String) baseline);
            JSONObject lines = sent.optJSONObject("lines");
            if (lines == null) return result;
            Iterator<String> keys = lines.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject value = lines.optJSONObject(key);
                if (value != null && !value.optString("uuid").isEmpty()) {
                    result.add(value.optString("uuid"));
                } else {
                    // index > 0 keeps a key that starts with " - " whole instead of cutting it to
                    // "".
                    int index = key.indexOf(" - ");
                    result.add(index > 0 ? key.substring(0, index) : key);
                }
            }
        } catch (Exception ignored) {
            // An unreadable snapshot keeps whatever was collected so far.
        }
        return result;
    }

    /**
     * Asks the model for its field definitions, with only the type attribute. The keys of the
     * result are field names, and available() filters requested names against them.
     */
    private JSONObject fields(String model) throws Exception {
        JSONObject kwargs = new JSONObject().put("attributes", new JSONArray().put("type"));
        Object result = callKw(model, "fields_get", new JSONArray(), kwargs);
        if (!(result instanceof JSONObject)) {
            throw new IOException("Odoo no devolvió los campos de " + model + ".");
        }
        return (JSONObject) result;
    }

    /**
     * The context sent with each readRecords call, carrying the current session language.
     */
    private JSONObject languageContext() throws Exception {
        return new JSONObject().put("context",
                new JSONObject().put("lang", sessionLanguage));
    }

    /**
     * Runs search_read with limit 0, so all matching records come back, in the given order and the
     * session language.
     */
    private JSONArray searchRead(String model, JSONArray domain,
                                 JSONArray fields, String order) throws Exception {
        JSONObject kwargs = new JSONObject()
                .put("fields", fields)
                .put("limit", 0);
        // A null or empty order leaves the server's default sort order.
        if (order != null && !order.isEmpty()) kwargs.put("order", order);
        kwargs.put("context", new JSONObject().put("lang", sessionLanguage));
        Object result = callKw(model, "search_read",
                new JSONArray().put(domain), kwargs);
        if (!(result instanceof JSONArray)) {
            throw new IOException("Odoo no devolvió registros de " + model + ".");
        }
        return (JSONArray) result;
    }

    /**
     * Calls a model method through call_kw and returns the JSON-RPC result as is: an array,
     * object, number or boolean. A server-side error has already been turned into an IOException
     * by rpc.
     */
    private Object callKw(String model, String method, JSONArray args,
                          JSONObject kwargs) throws Exception {
        JSONObject params = new JSONObject()
                .put("model", model)
                .put("method", method)
                .put("args", args)
                .put("kwargs", kwargs);
        // The model and method appear in the URL path as well as in the params.
        JSONObject response = rpc("/web/dataset/call_kw/" + model + "/" + method, params);
        return response.opt("result");
    }

    /**
     * Posts one JSON-RPC call to baseUrl plus path and returns the parsed response. It sends the
     * session cookie when known, captures any new one, and turns non-JSON bodies and JSON-RPC
     * errors into IOExceptions.
     */
    private JSONObject rpc(String path, JSONObject params) throws Exception {
        JSONObject payload = new JSONObject()
                .put("jsonrpc", "2.0")
                .put("method", "call")
                .put("params", params)
                .put("id", requestId++);
        // Each call opens its own connection, which is disconnected after the body is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        // Before a session exists, no Cookie header is sent.
        if (!sessionCookie.isEmpty()) connection.setRequestProperty("Cookie", sessionCookie);
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the header fields completes the request, so the cookie is captured even when the
        // status is an error.
        captureSessionCookie(connection);
        int status = connection.getResponseCode();
        // Status 400 or above reads the error stream, so the server's JSON error body can still be
        // parsed.
        String body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        connection.disconnect();
        // An HTML page or empty body is reported with its HTTP status instead of a parse error.
        if (!body.startsWith("{")) {
            throw new IOException("Respuesta no JSON de Odoo (HTTP " + status + ").");
        }
        JSONObject response = new JSONObject(body);
        JSONObject error = response.optJSONObject("error");
        if (error != null) {
            JSONObject data = error.optJSONObject("data");
            // The message inside error.data is preferred over the top-level message. Both empty
            // give a generic error text.
            String message = data == null
                    ? error.optString("message")
                    : data.optString("message", error.optString("message"));
            throw new IOException(message.isEmpty() ? "Error de Odoo." : message);
        }
        return response;
    }

    /**
     * Keeps the session_id pair from the first Set-Cookie header that carries one, dropping
     * attributes such as Path. Responses without such a header leave the old cookie in place.
     */
    private void captureSessionCookie(HttpURLConnection connection) {
        List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
        if (cookies == null) cookies = connection.getHeaderFields().get("set-cookie");
        if (cookies == null) return;
        for (String value : cookies) {
            if (value == null) continue;
            // Each header is split on ";" so that only the name=value pair is kept.
            for (String part : value.split(";")) {
                String clean = part.trim();
                if (clean.startsWith("session_id=")) {
                    sessionCookie = clean;
                    return;
                }
            }
        }
    }

    /**
     * Keeps only the requested names that exist in the fields_get map, in the order they were
     * given.
     */
    private static JSONArray available(JSONObject fields, String... names) {
        JSONArray result = new JSONArray();
        for (String name : names) {
            if (fields.has(name)) result.put(name);
        }
        return result;
    }

    /**
     * An x2many value arrives as an id array. false or anything else gives an empty array.
     */
    private static JSONArray many2many(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /**
     * Returns the id of an [id, name] pair or a bare number. false or anything else gives 0, which
     * callers treat as "none".
     */
    private static int many2oneId(Object value) {
        if (value instanceof JSONArray) return ((JSONArray) value).optInt(0);
        if (value instanceof Number) return ((Number) value).intValue();
        return 0;
    }

    /**
     * The database list may be a bare array or an object holding "databases". Any other shape
     * gives null.
     */
    private static JSONArray asArray(Object value) {
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof JSONObject) return ((JSONObject) value).optJSONArray("databases");
        return null;
    }

    /**
     * Reads a response body as UTF-8, joining lines without separators, which leaves JSON intact.
     * A null stream gives "", which rpc then rejects as not JSON.
     */
    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) output.append(line);
        }
        // Trimming drops surrounding whitespace so the "{" check in rpc sees the first real
        // character.
        return output.toString().trim();
    }
}
