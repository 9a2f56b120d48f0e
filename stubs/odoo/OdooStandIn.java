// Stand-in for the Odoo server, for this machine only; see the class comment below.
package odoo;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import iot.IotStandIn;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Odoo server, for this machine only: a small JSON-RPC server with in-memory
 * records loaded from seed.json, answering the endpoints and ORM methods that OdooClient and
 * ProductImageLoader call. It is not Odoo; it only does the same work on its own data.
 */
public final class OdooStandIn extends NanoHTTPD {
    private final JSONObject seed;
    /** model -> its field types, and model -> id -> record. */
    private final Map<String, JSONObject> fields = new TreeMap<>();
    private final Map<String, TreeMap<Integer, JSONObject>> records = new TreeMap<>();
    private final Map<String, JSONObject> defaults = new TreeMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();

    /**
     * Starts on the loopback at the given port (0 picks a free one). iotAddress, the IoT box
     * stand-in's host:port, becomes the printers' proxy wherever the seed says $IOT.
     */
    public OdooStandIn(int port, String iotAddress) throws Exception {
        super("127.0.0.1", port);
        String text;
        try (InputStream input = OdooStandIn.class.getResourceAsStream("/odoo/seed.json")) {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        seed = new JSONObject(text.replace("$IOT", iotAddress));
        JSONObject models = seed.getJSONObject("models");
        for (Iterator<String> names = models.keys(); names.hasNext(); ) {
            String model = names.next();
            JSONObject definition = models.getJSONObject(model);
            JSONObject types = definition.getJSONObject("fields");
            types.put("id", "integer").put("display_name", "char").put("write_date", "datetime");
            fields.put(model, types);
            defaults.put(model, definition.optJSONObject("defaults") == null
                    ? new JSONObject() : definition.getJSONObject("defaults"));
            TreeMap<Integer, JSONObject> table = new TreeMap<>();
            JSONArray rows = definition.optJSONArray("records");
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (!row.has("write_date")) row.put("write_date", "2026-01-01 09:00:00");
                table.put(row.getInt("id"), row);
            }
            records.put(model, table);
        }
        start(SOCKET_READ_TIMEOUT, false);
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The records of a model, for a person or a test to look at. */
    public synchronized JSONArray all(String model) {
        JSONArray result = new JSONArray();
        for (JSONObject record : records.get(model).values()) result.put(record);
        return result;
    }

    /** Writes values straight into a record, as another Odoo client would. */
    public synchronized void put(String model, int id, JSONObject values) throws Exception {
        JSONObject record = table(model).get(id);
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            record.put(key, values.get(key));
        }
        record.put("write_date", now());
    }

    @Override
    public synchronized Response serve(IHTTPSession exchange) {
        String path = exchange.getUri();
        try {
            if (path.startsWith("/web/image/")) return image(exchange, path);
            int length = Integer.parseInt(exchange.getHeaders().getOrDefault("content-length", "0"));
            byte[] body = new byte[length];
            new DataInputStream(exchange.getInputStream()).readFully(body);
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject params = request.optJSONObject("params");
            if (params == null) params = new JSONObject();
            String cookie = null;
            Object result;
            try {
                if (path.equals("/web/database/list")) {
                    result = seed.getJSONArray("databases");
                } else if (path.equals("/web/session/authenticate")) {
                    JSONObject user = authenticate(params);
                    String sessionId = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(sessionId, user.getInt("uid"));
                    cookie = "session_id=" + sessionId + "; Path=/; HttpOnly";
                    result = user;
                } else if (path.startsWith("/web/dataset/call_kw/")) {
                    if (session(exchange) == null) {
                        return reply(error(request, 100, "Odoo Session Expired",
                                "odoo.http.SessionExpiredException", "Session expired"));
                    }
                    result = callKw(params.getString("model"), params.getString("method"),
                            params.optJSONArray("args"), params.optJSONObject("kwargs"));
                } else {
                    return send(Response.Status.NOT_FOUND, "text/html",
                            "<html><body>404: Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
                }
            } catch (OdooError odooError) {
                return reply(error(request, 200, "Odoo Server Error", odooError.name,
                        odooError.getMessage()));
            }
            Response response = reply(new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"))
                    .put("result", result));
            if (cookie != null) response.addHeader("Set-Cookie", cookie);
            return response;
        } catch (Exception failure) {
            return send(Response.Status.INTERNAL_ERROR, "text/plain",
                    String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject authenticate(JSONObject params) throws Exception {
        if (!contains(seed.getJSONArray("databases"), params.optString("db"))) {
            throw new OdooError("odoo.exceptions.AccessDenied", "Base de datos no encontrada: "
                    + params.optString("db"));
        }
        // Logins are checked against the plain password kept in the seed record, whereas Odoo
        // checks a stored hash.
        for (JSONObject user : table("res.users").values()) {
            if (user.optString("login").equals(params.optString("login"))
                    && user.optString("password").equals(params.optString("password"))) {
                // Every user gets the Europe/Madrid time zone here, whereas Odoo puts the user's
                // own tz in user_context.
                JSONObject context = new JSONObject().put("lang", user.optString("lang", "es_ES"))
                        .put("tz", "Europe/Madrid").put("uid", user.getInt("id"));
                return new JSONObject().put("uid", user.getInt("id")).put("name", user.optString("name"))
                        .put("username", user.optString("login")).put("db", params.optString("db"))
                        .put("user_context", context);
            }
        }
        throw new OdooError("odoo.exceptions.AccessDenied", "Access Denied");
    }

    private Integer session(IHTTPSession exchange) {
        String cookie = exchange.getHeaders().get("cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String clean = part.trim();
            if (clean.startsWith("session_id=")) return sessions.get(clean.substring(11));
        }
        return null;
    }

    /** A signed-in session gets the product's image; anyone else gets the login page. */
    private Response image(IHTTPSession exchange, String path) throws Exception {
        if (session(exchange) == null) {
            return send(Response.Status.OK, "text/html; charset=utf-8",
                    "<html><body><form action=\"/web/login\">Login</form></body></html>"
                            .getBytes(StandardCharsets.UTF_8));
        }
        String[] parts = path.split("/");
        JSONObject record = parts.length > 4 && fields.containsKey(parts[3])
                ? table(parts[3]).get(Integer.parseInt(parts[4])) : null;
        String file = record == null ? "" : record.optString("image_file");
        InputStream input = file.isEmpty() ? null
                : OdooStandIn.class.getResourceAsStream("/odoo/images/" + file);
        if (input == null) {
            return send(Response.Status.NOT_FOUND, "text/html", "<html>404</html>".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = input) {
            return send(Response.Status.OK, "image/png", in.readAllBytes());
        }
    }

    private Object callKw(String model, String method, JSONArray args, JSONObject kwargs)
            throws Exception {
        if (!fields.containsKey(model)) throw new OdooError("KeyError", "Modelo desconocido: " + model);
        if (args == null) args = new JSONArray();
        if (kwargs == null) kwargs = new JSONObject();
        String lang = kwargs.optJSONObject("context") == null ? "es_ES"
                : kwargs.getJSONObject("context").optString("lang", "es_ES");
        switch (method) {
            // Only each field's type is returned, whereas Odoo's fields_get also gives string,
            // relation and other attributes and honours its attributes argument.
            case "fields_get": {
                JSONObject result = new JSONObject();
                for (Iterator<String> names = fields.get(model).keys(); names.hasNext(); ) {
                    String name = names.next();
                    result.put(name, new JSONObject().put("type", type(model, name)));
                }
                return result;
            }
            case "search_read": {
                JSONArray domain = args.optJSONArray(0);
                List<JSONObject> found = search(model, domain == null ? new JSONArray() : domain, lang);
                sort(model, found, kwargs.optString("order", "id asc"), lang);
                // Only limit is honoured; an offset that Odoo's search_read accepts is ignored
                // here.
                int limit = kwargs.optInt("limit", 0);
                JSONArray result = new JSONArray();
                for (JSONObject record : found) {
                    if (limit > 0 && result.length() >= limit) break;
                    result.put(project(model, record, kwargs.optJSONArray("fields"), lang));
                }
                return result;
            }
            case "read": {
                JSONArray ids = args.optJSONArray(0);
                JSONArray result = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject record = table(model).get(ids.optInt(i));
                    if (record != null) result.put(project(model, record, args.optJSONArray(1), lang));
                }
                return result;
            }
            case "create": {
                JSONObject values = args.getJSONObject(0);
                int id = table(model).isEmpty() ? 1 : table(model).lastKey() + 1;
                JSONObject record = new JSONObject().put("id", id).put("write_date", now());
                JSONObject modelDefaults = defaults.get(model);
                for (Iterator<String> keys = modelDefaults.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    record.put(key, template(modelDefaults.get(key), id));
                }
                table(model).put(id, record);
                assign(model, record, values);
                return id;
            }
            case "write": {
                JSONArray ids = args.getJSONArray(0);
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject record = table(model).get(ids.getInt(i));
                    if (record == null) throw new OdooError("odoo.exceptions.MissingError",
                            "El registro " + model + "," + ids.getInt(i) + " no existe.");
                    assign(model, record, args.getJSONObject(1));
                    record.put("write_date", now());
                }
                return true;
            }
            case "unlink": {
                JSONArray ids = args.getJSONArray(0);
                for (int i = 0; i < ids.length(); i++) table(model).remove(ids.getInt(i));
                return true;
            }
            case "compute_all":
                return computeAll(args.getJSONArray(0), args.getDouble(1), kwargs.optDouble("quantity", 1));
            case "notify_synchronisation":
                // No other POS client listens to this stand-in, so there is no one to notify.
                return true;
            default:
                throw new OdooError("AttributeError", "El método " + method + " no existe en " + model);
        }
    }

    /** Percent taxes: price-included ones are taken out of the price first, the rest added. */
    private JSONObject computeAll(JSONArray taxIds, double price, double quantity) throws Exception {
        // Every tax amount is read as a percentage and amount_type is not looked at, so fixed,
        // division and group taxes that Odoo computes differently come out as percent taxes here.
        double included = 0, all = 0;
        JSONArray details = new JSONArray();
        for (int i = 0; i < taxIds.length(); i++) {
            JSONObject tax = table("account.tax").get(taxIds.getInt(i));
            if (tax == null) continue;
            all += tax.getDouble("amount");
            if (tax.optBoolean("price_include")) included += tax.getDouble("amount");
        }
        double excluded = round(price * quantity / (1 + included / 100));
        for (int i = 0; i < taxIds.length(); i++) {
            JSONObject tax = table("account.tax").get(taxIds.getInt(i));
            if (tax != null) details.put(new JSONObject().put("id", tax.getInt("id"))
                    .put("name", tax.optString("name")).put("amount", round(excluded * tax.getDouble("amount") / 100)));
        }
        double total = included == all ? round(price * quantity) : round(excluded * (1 + all / 100));
        return new JSONObject().put("total_excluded", excluded).put("total_included", total)
                .put("total_void", excluded).put("taxes", details);
    }

    private List<JSONObject> search(String model, JSONArray domain, String lang) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject record : table(model).values()) {
            boolean match = true;
            for (int i = 0; i < domain.length() && match; i++) {
                JSONArray condition = domain.optJSONArray(i);
                // Prefix operators such as '|', '&' and '!' are skipped, so all conditions are
                // ANDed, whereas Odoo applies them.
                if (condition == null) continue;
                Object left = raw(model, record, condition.getString(0), lang);
                String operator = condition.getString(1);
                Object right = condition.opt(2);
                boolean found;
                if (operator.equals("in") || operator.equals("not in")) {
                    found = false;
                    JSONArray values = right instanceof JSONArray ? (JSONArray) right : new JSONArray().put(right);
                    for (int j = 0; j < values.length() && !found; j++) found = matches(left, values.opt(j));
                    if (operator.equals("not in")) found = !found;
                } else if (operator.equals("=")) {
                    found = matches(left, right);
                } else if (operator.equals("!=")) {
                    found = !matches(left, right);
                } else {
                    // Only in, not in, = and != are supported; operators Odoo accepts, such as
                    // like, ilike, < and >, raise ValueError here.
                    throw new OdooError("ValueError", "Operador no soportado: " + operator);
                }
                match = found;
            }
            if (match) result.add(record);
        }
        return result;
    }

    /** x2many values match when any of their ids does. */
    private static boolean matches(Object left, Object right) {
        if (left instanceof JSONArray) {
            JSONArray ids = (JSONArray) left;
            for (int i = 0; i < ids.length(); i++) if (same(ids.opt(i), right)) return true;
            return right == null || Boolean.FALSE.equals(right) ? ids.length() == 0 : false;
        }
        return same(left, right);
    }

    private static boolean same(Object left, Object right) {
        boolean leftEmpty = left == null || left == JSONObject.NULL || Boolean.FALSE.equals(left);
        boolean rightEmpty = right == null || right == JSONObject.NULL || Boolean.FALSE.equals(right);
        if (leftEmpty || rightEmpty) return leftEmpty && rightEmpty;
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return String.valueOf(left).equals(String.valueOf(right));
    }

    private void sort(String model, List<JSONObject> found, String order, String lang) {
        String[] terms = order.trim().isEmpty() ? new String[]{"id asc"} : order.split(",");
        found.sort((a, b) -> {
            for (String term : terms) {
                String[] parts = term.trim().split("\\s+");
                try {
                    int compared = compare(raw(model, a, parts[0], lang), raw(model, b, parts[0], lang));
                    if (compared != 0) return parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? -compared : compared;
                } catch (Exception ignored) {
                    return 0;
                }
            }
            return Integer.compare(a.optInt("id"), b.optInt("id"));
        });
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    /** A record as read returns it: many2one as [id, name], x2many as ids, names translated. */
    private JSONObject project(String model, JSONObject record, JSONArray names, String lang)
            throws Exception {
        JSONObject result = new JSONObject().put("id", record.getInt("id"));
        List<String> wanted = new ArrayList<>();
        if (names == null || names.length() == 0) {
            for (Iterator<String> keys = fields.get(model).keys(); keys.hasNext(); ) wanted.add(keys.next());
        } else {
            for (int i = 0; i < names.length(); i++) wanted.add(names.getString(i));
        }
        for (String name : wanted) {
            if (!fields.get(model).has(name)) continue;
            Object value = raw(model, record, name, lang);
            if (type(model, name).equals("many2one")) {
                int id = value instanceof Number ? ((Number) value).intValue() : 0;
                JSONObject target = id > 0 ? table(relation(model, name)).get(id) : null;
                value = target == null ? false
                        : new JSONArray().put(id).put(displayName(relation(model, name), target, lang));
            }
            result.put(name, value);
        }
        return result;
    }

    /** The stored value, with related, one2many and display names computed. */
    private Object raw(String model, JSONObject record, String name, String lang) throws Exception {
        String[] spec = spec(model, name);
        switch (spec[0]) {
            case "one2many": {
                JSONArray ids = new JSONArray();
                for (JSONObject child : table(spec[1]).values()) {
                    if (child.optInt(spec[2]) == record.getInt("id")) ids.put(child.getInt("id"));
                }
                return ids;
            }
            case "many2many": {
                JSONArray ids = record.optJSONArray(name);
                return ids == null ? new JSONArray() : ids;
            }
            case "many2one":
                if (spec.length > 2) {
                    String[] path = spec[2].split("\\.");
                    JSONObject via = table(relation(model, path[0])).get(record.optInt(path[0]));
                    return via == null ? false : via.opt(path[1]);
                }
                return record.optInt(name) > 0 ? record.optInt(name) : false;
            default:
                if (name.equals("display_name")) return displayName(model, record, lang);
                Object value = record.opt(name);
                if (value instanceof JSONObject) return translate((JSONObject) value, lang);
                if (value == null) return spec[0].equals("boolean") || !spec[0].matches("integer|float") ? false : 0;
                return value;
        }
    }

    private String displayName(String model, JSONObject record, String lang) {
        Object name = record.has("display_name") ? record.opt("display_name") : record.opt("name");
        if (name instanceof JSONObject) return translate((JSONObject) name, lang);
        return name == null ? model + "," + record.optInt("id") : String.valueOf(name);
    }

    private static String translate(JSONObject values, String lang) {
        if (values.has(lang)) return values.optString(lang);
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.startsWith(lang.split("_")[0])) return values.optString(key);
        }
        // The fallback tries es_ES before en_US, whereas Odoo falls back to en_US.
        return values.optString("es_ES", values.optString("en_US"));
    }

    /** Stores written values: many2one as an id, x2many through (6, 0, ids), (4, id), (3, id), (5). */
    private void assign(String model, JSONObject record, JSONObject values) throws Exception {
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String name = keys.next();
            if (!fields.get(model).has(name)) {
                throw new OdooError("ValueError", "Campo inválido '" + name + "' en " + model);
            }
            Object value = values.get(name);
            String type = type(model, name);
            if (type.equals("many2one")) {
                value = value instanceof JSONArray ? ((JSONArray) value).opt(0) : value;
                record.put(name, value instanceof Number ? ((Number) value).intValue() : false);
            } else if (type.equals("many2many")) {
                JSONArray ids = record.optJSONArray(name) == null ? new JSONArray() : record.getJSONArray(name);
                JSONArray commands = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
                for (int i = 0; i < commands.length(); i++) {
                    Object command = commands.get(i);
                    if (!(command instanceof JSONArray)) {
                        ids.put(command);
                        continue;
                    }
                    JSONArray parts = (JSONArray) command;
                    // Only commands 3, 4, 5 and 6 change the ids here; Odoo's create, update and
                    // delete commands 0, 1 and 2 are skipped without an error.
                    int code = parts.getInt(0);
                    if (code == 6) ids = new JSONArray(parts.getJSONArray(2).toString());
                    else if (code == 5) ids = new JSONArray();
                    else if (code == 4 && !contains(ids, parts.get(1))) ids.put(parts.get(1));
                    else if (code == 3) {
                        JSONArray kept = new JSONArray();
                        for (int j = 0; j < ids.length(); j++) if (!same(ids.get(j), parts.get(1))) kept.put(ids.get(j));
                        ids = kept;
                    }
                }
                record.put(name, ids);
            } else if (!type.equals("one2many")) {
                record.put(name, value);
            }
        }
    }

    private Object template(Object value, int id) {
        if (!(value instanceof String)) return value;
        return ((String) value).replace("{id}", String.format(Locale.ROOT, "%04d", id)).replace("{now}", now());
    }

    private String[] spec(String model, String name) {
        String declared = fields.get(model).optString(name, "char");
        return declared.split(":");
    }

    private String type(String model, String name) {
        return spec(model, name)[0];
    }

    private String relation(String model, String name) {
        return spec(model, name)[1];
    }

    private TreeMap<Integer, JSONObject> table(String model) throws OdooError {
        TreeMap<Integer, JSONObject> table = records.get(model);
        if (table == null) throw new OdooError("KeyError", "Modelo desconocido: " + model);
        return table;
    }

    private static boolean contains(JSONArray values, Object value) {
        for (int i = 0; i < values.length(); i++) if (same(values.opt(i), value)) return true;
        return false;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject error(JSONObject request, int code, String message, String name,
                                    String detail) throws Exception {
        return new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"))
                .put("error", new JSONObject().put("code", code).put("message", message)
                        .put("data", new JSONObject().put("name", name).put("message", detail)));
    }

    private static Response reply(JSONObject body) {
        return send(Response.Status.OK, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response send(Response.Status status, String type, byte[] body) {
        return newFixedLengthResponse(status, type, new ByteArrayInputStream(body), body.length);
    }

    private static final class OdooError extends Exception {
        final String name;

        OdooError(String name, String message) {
            super(message);
            this.name = name;
        }
    }

    /**
     * Starts the IoT box stand-in and this one on the loopback and prints their addresses.
     * Ports: -Dodoo.port (default 8069) and -Diot.port (default 8070).
     */
    public static void main(String[] args) throws Exception {
        IotStandIn iot = new IotStandIn(Integer.getInteger("iot.port", 8070));
        OdooStandIn odoo = new OdooStandIn(Integer.getInteger("odoo.port", 8069), iot.address());
        System.out.println("Odoo stand-in:   " + odoo.url() + "  (database "
                + odoo.seed.getJSONArray("databases").getString(0) + ", user admin / admin)");
        System.out.println("IoT box stand-in: http://" + iot.address());
        Thread.currentThread().join();
    }
}
