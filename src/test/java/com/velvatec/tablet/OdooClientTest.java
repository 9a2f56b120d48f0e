/*
 * Calls OdooClient directly against an OdooStandIn server, with an IotStandIn box standing in for
 * the printers. Each test gets a fresh pair of servers and a client that is already logged in. The
 * tests cover the rules the app's screens rest on: login and session, sales points and employee
 * PINs, the catalog and its language, order pricing and line merging, splitting lines to another
 * table, and sending to the kitchen. The error helper turns an expected exception into its
 * message, so the tests can compare exact user-facing texts.
 */
package com.velvatec.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iot.IotStandIn;
import odoo.OdooStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** OdooClient against the Odoo and IoT box stand-ins: the rules the jobs rest on. */
public class OdooClientTest {
    private IotStandIn iot;
    private OdooStandIn odoo;
    private OdooClient client;

    @Before public void start() throws Exception {
        iot = new IotStandIn(0);
        odoo = new OdooStandIn(0, iot.address());
        // The URL carries a path and a fragment, and login still works against the server root.
        client = new OdooClient(odoo.url() + "/web#action=1", "restaurante");
        client.login("admin", "admin");
    }

    @After public void stop() {
        odoo.stop();
        iot.stop();
    }

    /**
     * Returns the message of the first exception the call throws and fails the test if it throws
     * none. The return after fail is never reached, but the compiler needs it.
     */
    static String error(ThrowingRunnable call) {
        try {
            call.run();
        } catch (Exception expected) {
            return expected.getMessage();
        }
        fail("expected an error");
        return null;
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void loginAndSession() throws Exception {
        assertEquals(List.of("restaurante"), OdooClient.databases(odoo.url()));
        assertTrue(client.sessionCookie.startsWith("session_id="));
        assertEquals(2, client.uid);
        // A fresh client that has never logged in checks that a bad password and a call with no
        // session both report their own message.
        OdooClient stranger = new OdooClient(odoo.url(), "restaurante");
        assertEquals("Access Denied", error(() -> stranger.login("admin", "wrong")));
        assertEquals("Session expired", error(stranger::posConfigs));
    }

    @Test public void salesPointsAndEmployees() throws Exception {
        JSONArray configs = client.posConfigs();
        JSONObject open = configs.getJSONObject(0), closed = configs.getJSONObject(1);
        assertEquals("Sala principal", open.getString("name"));
        assertTrue(open.getBoolean("session_open"));
        assertEquals("opened", open.getString("session_state"));
        assertFalse(closed.getBoolean("session_open"));
        JSONArray employees = open.getJSONArray("employees");
        assertEquals(3, employees.length());
        assertEquals("Ana García", employees.getJSONObject(0).getString("name"));
        assertTrue(employees.getJSONObject(0).getBoolean("has_pin"));
        // The employee list says whether a PIN exists but never includes the PIN itself.
        assertFalse(employees.getJSONObject(0).has("pin"));
        assertFalse(employees.getJSONObject(1).getBoolean("has_pin"));
        assertEquals("PIN de empleado incorrecto.", error(() -> client.authenticateEmployee(1, "0000")));
        assertEquals("Ana García", client.authenticateEmployee(1, "1234").getString("name"));
        // Sales point 2 has a closed session, so opening an order there is refused.
        assertEquals("Abre primero la sesión del punto de venta en Odoo.",
                error(() -> client.openOrder(2, 7, 2, 2)));
    }

    @Test public void catalogResolvesOptionsTagsAllergensAndLanguage() throws Exception {
        JSONObject catalog = client.catalog();
        assertEquals(5, catalog.getJSONArray("categories").length());
        JSONArray products = catalog.getJSONArray("products");
        JSONObject croquetas = find(products, 1), burger = find(products, 3), menu = find(products, 8);
        assertEquals(9, products.length());
        assertEquals("Croquetas caseras", croquetas.getString("name"));
        assertEquals("Gluten", croquetas.getJSONArray("allergens").getJSONObject(0).getString("name"));
        assertEquals("Nuevo", croquetas.getJSONArray("tags").getJSONObject(0).getString("name"));
        // Product 9 carries two tags, which checks that every tag is kept and not only the first.
        assertEquals(2, find(products, 9).getJSONArray("tags").length());
        JSONArray attributes = burger.getJSONArray("attributes");
        assertTrue(attributes.getJSONObject(0).getBoolean("required"));
        assertTrue(attributes.getJSONObject(1).getBoolean("multi"));
        // price_extra_included is the surcharge with tax already included, 1,50 here, matching the
        // +1,50 shown in the app.
        assertEquals(1.5, attributes.getJSONObject(1).getJSONArray("values").getJSONObject(0)
                .getDouble("price_extra_included"), 0.001);
        JSONObject second = menu.getJSONArray("combos").getJSONObject(1);
        assertEquals(2, second.getInt("qty_max"));
        assertEquals("Merluza a la plancha", second.getJSONArray("items").getJSONObject(1).getString("name"));
        // After setLanguage, later catalog calls return the translated names. uiStrings is fetched
        // for the language passed to it.
        client.setLanguage("en_US");
        assertEquals("Homemade croquettes", find(client.catalog().getJSONArray("products"), 1).getString("name"));
        assertEquals("Starters", client.catalog().getJSONArray("categories").getJSONObject(0).getString("name"));
        assertEquals("Sign in", client.uiStrings("oduo.ui.string", "en_US").getString("login_button"));
    }

    @Test public void ordersPriceAndMergeLines() throws Exception {
        JSONObject order = client.openOrder(1, 1, 2, 1);
        int orderId = order.getInt("id");
        // Opening the same table again returns the same order and only updates its guest count
        // from 2 to 3.
        assertEquals(orderId, client.openOrder(1, 1, 3, 1).getInt("id"));
        assertEquals(3, client.orderForTable(1, 1).getInt("guest_count"));
        order = client.addOrderLine(orderId, new JSONObject().put("product_id", 3).put("quantity", 2)
                .put("attribute_value_ids", new JSONArray().put(2).put(4).put(5)));
        JSONObject burger = order.getJSONArray("lines").getJSONObject(0);
        // Unit price 12,00 + 1,50 + 2,00 = 15,50, and a quantity of 2 gives 31,00.
        assertEquals(15.5, burger.getDouble("price_unit"), 0.001);
        assertEquals(31.0, order.getDouble("amount_total"), 0.001);
        // The tax is included in the total: 31,00 − 31,00 / 1,10 ≈ 2,82, which fits a 10% rate.
        assertEquals(2.82, order.getDouble("amount_tax"), 0.001);
        order = client.addOrderLine(orderId, new JSONObject().put("product_id", 8)
                .put("combo_items", new JSONArray()
                        .put(new JSONObject().put("combo_item_id", 2).put("quantity", 1))
                        .put(new JSONObject().put("combo_item_id", 4).put("quantity", 1))));
        JSONObject menu = order.getJSONArray("lines").getJSONObject(1);
        // A combo line is priced as one 16,00 menu and keeps its two chosen items, so the total is
        // 31,00 + 16,00 = 47,00.
        assertEquals(16.0, menu.getDouble("subtotal"), 0.001);
        assertEquals(2, menu.getJSONArray("_combo_items").length());
        assertEquals(47.0, order.getDouble("amount_total"), 0.001);
        // Dropping the burger to one unit gives 15,50 + 16,00 = 31,50.
        order = client.updateOrderLine(orderId, burger.getInt("id"), new JSONObject().put("quantity", 1));
        assertEquals(31.5, order.getDouble("amount_total"), 0.001);
        order = client.deleteOrderLine(orderId, menu.getInt("id"));
        assertEquals(1, order.getJSONArray("lines").length());
        assertEquals(15.5, order.getDouble("amount_total"), 0.001);
        client.addOrderLine(orderId, new JSONObject().put("product_id", 5).put("quantity", 1));
        // Adding the same product with no options merges into one line: 1 + 2 = 3 waters, and
        // 15,50 + 3 × 2,00 = 21,50.
        client.addOrderLine(orderId, new JSONObject().put("product_id", 5).put("quantity", 2));
        order = client.openOrder(1, 1, 3, 1);
        JSONObject water = order.getJSONArray("lines").getJSONObject(1);
        assertEquals(2, order.getJSONArray("lines").length());
        assertEquals(3.0, water.getDouble("quantity"), 0.001);
        assertEquals(21.5, order.getDouble("amount_total"), 0.001);
    }

    @Test public void discountedLineSplitsPartOfItsQuantity() throws Exception {
        int orderId = client.openOrder(1, 3, 2, 1).getInt("id");
        // Four croquetas at half price: 4 × 8,50 × 0,5 = 17,00.
        JSONObject order = client.addOrderLine(orderId, new JSONObject().put("product_id", 1)
                .put("quantity", 4).put("discount", 50));
        assertEquals(17.0, order.getDouble("amount_total"), 0.001);
        int lineId = order.getJSONArray("lines").getJSONObject(0).getInt("id");
        // Moving 1 of the 4 units to table 5 leaves 12,75 and moves 4,25, and the moved unit keeps
        // its 50% discount.
        order = client.splitOrder(orderId, new JSONArray().put(new JSONObject()
                .put("line_id", lineId).put("quantity", 1)), 5);
        assertEquals(12.75, order.getDouble("amount_total"), 0.001);
        JSONObject target = client.orderForTable(1, 5);
        JSONObject moved = target.getJSONArray("lines").getJSONObject(0);
        assertEquals(1.0, moved.getDouble("quantity"), 0.001);
        assertEquals(50.0, moved.getDouble("discount"), 0.001);
        assertEquals(4.25, target.getDouble("amount_total"), 0.001);
        order = client.addOrderLine(orderId, new JSONObject().put("product_id", 8).put("quantity", 2)
                .put("combo_items", new JSONArray()
                        .put(new JSONObject().put("combo_item_id", 2).put("quantity", 1))
                        .put(new JSONObject().put("combo_item_id", 4).put("quantity", 1))));
        int menuId = order.getJSONArray("lines").getJSONObject(1).getInt("id");
        order = client.splitOrder(orderId, new JSONArray().put(new JSONObject()
                .put("line_id", menuId).put("quantity", 1)), 5);
        // With two menus at 16,00 the order was 44,75. Moving one leaves 28,75, and the target
        // holds 4,25 + 16,00 = 20,25.
        assertEquals(28.75, order.getDouble("amount_total"), 0.001);
        assertEquals(20.25, client.orderForTable(1, 5).getDouble("amount_total"), 0.001);
        // With no quantity given, the split moves whatever is left of the line, so the last menu
        // goes across too.
        order = client.splitOrder(orderId, new JSONArray().put(new JSONObject().put("line_id", menuId)), 5);
        assertEquals(12.75, order.getDouble("amount_total"), 0.001);
        target = client.orderForTable(1, 5);
        assertEquals(36.25, target.getDouble("amount_total"), 0.001);
        // The second menu that moves over becomes its own line at index 2, with its combo items
        // kept, rather than merging into the first.
        assertEquals(2, target.getJSONArray("lines").getJSONObject(2).getJSONArray("_combo_items").length());
    }

    @Test public void sendingRoutesByPrinterAndKeepsTheRules() throws Exception {
        int orderId = client.openOrder(1, 2, 1, 1).getInt("id");
        client.addOrderLine(orderId, new JSONObject().put("product_id", 1).put("quantity", 2));
        client.addOrderLine(orderId, new JSONObject().put("product_id", 5).put("quantity", 3));
        client.addOrderLine(orderId, new JSONObject().put("product_id", 7).put("quantity", 2));
        File dir = Files.createTempDirectory("journal").toFile();
        KitchenDispatchJournal journal = new KitchenDispatchJournal(dir);
        JSONObject iotConfig = client.iotConfig(1);
        assertEquals(iot.address(), iotConfig.getString("proxy_url"));
        IotBoxClient box = new IotBoxClient(iotConfig.getString("proxy_url"));
        // 4 limited dishes for 1 guest at 3 per guest; the water is exempt.
        assertTrue(error(() -> client.sendOrder(orderId, null, iotConfig, box, journal)).startsWith("Máximo 3"));
        // Raising the guest count to 2 raises the limit to 6, which lets the same order through.
        client.openOrder(1, 2, 2, 1);
        iot.setOffline("printer_bar", true);
        assertEquals("La impresora printer_bar no responde.",
                error(() -> client.sendOrder(orderId, null, iotConfig, box, journal)));
        // The kitchen ticket printed before the bar printer failed, so one ticket exists even
        // though the send was rejected.
        assertEquals(1, iot.tickets().size());
        iot.setOffline("printer_bar", false);
        JSONObject sent = client.sendOrder(orderId, null, iotConfig, box, journal);
        List<JSONObject> tickets = iot.tickets();
        assertEquals(2, tickets.size());
        assertEquals("printer_kitchen", tickets.get(0).getString("device"));
        assertEquals("[\"2 × Croquetas caseras\",\"2 × Tarta de queso\"]", tickets.get(0).getJSONArray("lines").toString());
        assertEquals("printer_bar", tickets.get(1).getString("device"));
        assertEquals("[\"3 × Agua mineral\"]", tickets.get(1).getJSONArray("lines").toString());
        // Both tickets of one send share the same dispatch value.
        assertEquals(tickets.get(0).getString("dispatch"), tickets.get(1).getString("dispatch"));
        assertTrue(sent.getJSONArray("lines").getJSONObject(0).getBoolean("printed"));
        // The journal directory is empty after a send that succeeds.
        assertEquals(0, dir.list().length);
        client.addOrderLine(orderId, new JSONObject().put("product_id", 6).put("quantity", 1));
        // A new line sent straight after a successful send is held back by the cooldown.
        assertTrue(error(() -> client.sendOrder(orderId, null, iotConfig, box, journal)).startsWith("Espera "));
        assertNotEquals("", sent.getString("oduo_sent_at"));
    }

    /**
     * A linear search by id. Records with no id read as 0, and null is returned when nothing
     * matches.
     */
    static JSONObject find(JSONArray records, int id) {
        for (int i = 0; i < records.length(); i++) {
            if (records.optJSONObject(i).optInt("id") == id) return records.optJSONObject(i);
        }
        return null;
    }
}
