/*
 * Checks the cart screen end to end through AppDriver. Each test begins from a shared setup that
 * signs in, opens table A01, adds one croquetas and one water, waits for Odoo to hold three lines
 * and opens the cart. The tests then act through visible Spanish labels and check the OdooStandIn
 * records and the IotStandIn tickets. Lines and orders are read by position in the server's lists,
 * so each assertion depends on the order in which the steps before it created records.
 */
package com.velvatec.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatec.tablet.ui.CartScreenWidget;
import com.velvatec.tablet.ui.MenuScreenWidget;
import com.velvatec.tablet.ui.MoviButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** Jobs 10 to 12: the cart, its tools and sending to the kitchen, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES-w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartTest {
    private AppDriver app;

    @Before public void start() throws Exception {
        app = new AppDriver();
        MainActivityTest.toMenu(app);
        app.click("Añadir Croquetas caseras");
        app.click("Bebidas");
        app.click("Añadir Agua mineral");
        app.await("lines in Odoo", () -> app.odoo.all("pos.order.line").length() == 3);
        app.click("Ver pedido, 2 productos");
        app.await("cart", () -> app.first(CartScreenWidget.class) != null);
    }

    @After public void stop() {
        app.stop();
    }

    private JSONObject line(int id) {
        // Line ids are taken to match their 1-based position in the server's list.
        return app.odoo.all("pos.order.line").optJSONObject(id - 1);
    }

    private JSONObject order() {
        // Index 1 is the order this test opened. Index 0 is the order the server already had.
        return app.odoo.all("pos.order").optJSONObject(1);
    }

    @Test public void quantitiesOptionsAndCourses() throws Exception {
        app.click("Añadir Croquetas caseras");
        app.awaitText("19,00 €");
        assertEquals(2.0, line(2).getDouble("qty"), 0.001);
        app.click("Eliminar Agua mineral");
        app.await("water deleted", () -> app.odoo.all("pos.order.line").length() == 2 && app.find("Agua mineral") == null);
        // With the water gone, only the two croquetas remain: 2 × 8,50 = 17,00.
        assertEquals(17.0, order().getDouble("amount_total"), 0.001);
        app.click("+ Curso");
        app.awaitText("Curso 1, categoría seleccionada");
        app.click("Opciones de Croquetas caseras");
        app.click("Cambiar curso");
        app.type("Introduce un valor", "1");
        app.click("Aplicar");
        app.awaitText("1.er pase");
        assertEquals(1, line(2).getInt("course_id"));
        app.click("Opciones de Croquetas caseras");
        app.click("Editar");
        // Confirming the edit unchanged keeps the price at 17,00, and the line keeps its course.
        app.click("Añadir al pedido · 17,00 €");
        app.click("Volver");
        app.click("Principales");
        app.click("Añadir Hamburguesa de la casa");
        // The old widget instance is kept so the wait below can tell when the menu is rebuilt
        // after Odoo answers.
        MenuScreenWidget before = app.first(MenuScreenWidget.class);
        app.click("Añadir al pedido · 12,00 €");
        app.await("Odoo's answer", () -> app.first(MenuScreenWidget.class) != before);
        // The water was deleted, so the store holds two lines and the burger lands at index 2. It
        // takes the course that was selected in the cart.
        assertEquals(1, app.odoo.all("pos.order.line").optJSONObject(2).getInt("course_id"));
        app.click("Ver pedido, 3 productos");
        app.click("Opciones de Hamburguesa de la casa");
        app.click("Editar");
        app.click("Queso extra  +1,50 €");
        app.click("Añadir al pedido · 13,50 €");
        // 12,00 + 1,50 for cheese = 13,50, and 17,00 for the croquetas brings the total to 30,50.
        app.awaitText("30,50 €");
        assertEquals("[1,4]", app.odoo.all("pos.order.line").optJSONObject(2).getJSONArray("attribute_value_ids").toString());
    }

    @Test public void toolsActOnTheOrderAndTheSelectedLine() throws Exception {
        app.click("Aplicar descuento");
        // Discounting needs a selected line, so with none selected the app only shows a message.
        app.view("Selecciona primero una línea del pedido.");
        app.click("Imprimir");
        app.awaitText("Pre-cuenta impresa");
        assertEquals(1, order().getInt("nb_print"));
        app.click("Nota del pedido");
        app.type("Escribe una indicación…", "Cumpleaños en la mesa");
        app.click("Guardar");
        app.awaitText("Cumpleaños en la mesa");
        assertEquals("Cumpleaños en la mesa", order().getString("general_customer_note"));
        app.click("Croquetas caseras");
        app.click("Aplicar descuento");
        app.type("Introduce un valor", "10");
        app.click("Aplicar");
        // Once the croquetas row is selected, a 10% discount on 8,50 gives 7,65.
        app.awaitText("7,65 €");
        assertEquals(10.0, line(2).getDouble("discount"), 0.001);
        app.click("Nota de cocina");
        app.type("Escribe una indicación…", "Sin sal");
        app.click("Guardar");
        app.awaitText("Sin sal");
        app.click("Mover platos");
        app.click("A02, libre");
        app.awaitText("A02 · Pedido");
        app.view("Croquetas caseras");
        assertEquals(3, line(2).getInt("order_id"));
        app.click("Cambiar mesa");
        app.click("A03, libre");
        app.awaitText("A03 · Pedido");
        // Changing the table moves the current order, which is at index 2, rather than creating a
        // new one.
        assertEquals(3, app.odoo.all("pos.order").optJSONObject(2).getInt("table_id"));
    }

    @Test public void sendingNeedsAnEmployeePinAndSplitsTicketsByPrinter() throws Exception {
        app.click("Enviar a cocina");
        // A wrong PIN must block the send before anything reaches the printers.
        for (String key : new String[]{"9", "9", "9", "9"}) app.click(key);
        app.click("Validar y enviar a cocina");
        app.awaitText("PIN de empleado incorrecto.");
        assertTrue(app.iot.tickets().isEmpty());
        app.click("Enviar a cocina");
        for (String key : new String[]{"1", "2", "3", "4"}) app.click(key);
        app.click("Validar y enviar a cocina");
        app.awaitText("Pedido enviado a cocina");
        List<JSONObject> tickets = app.iot.tickets();
        // Lines are split by the printer they route to, so the croquetas and the water give two
        // tickets.
        assertEquals(2, tickets.size());
        assertEquals("[\"1 × Croquetas caseras\"]", tickets.get(0).getJSONArray("lines").toString());
        assertEquals("printer_bar", tickets.get(1).getString("device"));
        app.view("El carrito está vacío");
        app.click("Historial");
        app.view("Croquetas caseras ×1");
        app.view("Enviado");
        // The history view has its own tab back to the current order, which is now empty.
        app.click("Pedido actual · 0");
        app.view("El carrito está vacío");
        app.click("Volver");
        app.click("Entrantes");
        app.click("Añadir Croquetas caseras");
        app.click("Ver pedido, 1 productos");
        // Right after a send, the send button is disabled and counts down with an "Espera" label.
        app.await("cooldown", () -> app.all(app.activity.getWindow().getDecorView(), MoviButton.class).stream()
                .anyMatch(button -> button.getText().toString().startsWith("Espera ") && !button.isEnabled()));
        app.screenshot("cart");
    }
}
