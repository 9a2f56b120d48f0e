/*
 * Checks the flows before and around the cart: server settings and theme, sign-in, sales points
 * and employee PIN, the floor plan, opening tables, the menu's dish limit and the language switch.
 * Each test drives MainActivity through AppDriver by Spanish labels and checks screens by widget
 * class, the shared preferences file "movi" and the records in OdooStandIn. toMenu is shared with
 * the cart tests as their common starting path.
 */
package com.velvatec.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.velvatec.tablet.ui.EmployeeScreenWidget;
import com.velvatec.tablet.ui.LoadingScreenWidget;
import com.velvatec.tablet.ui.LoginScreenWidget;
import com.velvatec.tablet.ui.MenuScreenWidget;
import com.velvatec.tablet.ui.ProductWidget;
import com.velvatec.tablet.ui.SalesPointScreenWidget;
import com.velvatec.tablet.ui.ServerScreenWidget;
import com.velvatec.tablet.ui.StatusBarWidget;
import com.velvatec.tablet.ui.TableScreenWidget;
import com.velvatec.tablet.ui.TableWelcomeScreenWidget;
import com.velvatec.tablet.ui.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 1 to 9, 13 and 14, through MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES-w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private AppDriver app;

    @Before public void start() throws Exception {
        app = new AppDriver();
    }

    @After public void stop() {
        app.stop();
    }

    /** Signs in and opens table 1 for two guests, landing on the menu. */
    static void toMenu(AppDriver app) {
        // Starts with saved credentials, so the sign-in screen comes up with the user and password
        // already filled in.
        app.launch(true);
        app.click("Iniciar sesión");
        app.click("Sala principal, caja abierta");
        app.click("Luis Pérez, Acceso directo");
        app.click("A01, libre");
        // The guest keypad picks two guests, so this table's order allows 2 × 3 = 6 limited
        // dishes.
        app.click("2");
        app.click("Abrir mesa");
        app.click("Empezar pedido");
        app.await("menu", () -> app.first(MenuScreenWidget.class) != null);
    }

    private android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("movi", Context.MODE_PRIVATE);
    }

    @Test public void serverSettingsCheckSaveAndTheme() throws Exception {
        app.launch(false);
        // Saving with an empty address fails straight away, before any network call.
        app.click("Guardar configuración");
        app.view("Introduce la dirección del servidor Odoo.");
        app.type("https://odoo.restaurante.com", "http://127.0.0.1:1");
        app.click("Probar conexión");
        // Port 1 on localhost refuses the connection. The wait ends once the error text changes
        // from the empty-address message, and nothing gets saved.
        app.await("refusal", () -> !app.first(ServerScreenWidget.class).error.getText().toString()
                .startsWith("Introduce"));
        assertEquals("", prefs().getString("server_url", ""));
        // A login-page URL is accepted and stored as the bare server address, and the database
        // comes from the server.
        app.type("https://odoo.restaurante.com", app.odoo.url() + "/web/login");
        app.click("Guardar configuración");
        app.await("login", () -> app.first(LoginScreenWidget.class) != null);
        assertEquals(app.odoo.url(), prefs().getString("server_url", ""));
        assertEquals("restaurante", prefs().getString("database", ""));
        app.click("Configurar servidor");
        // Flipping the switch saves dark_mode and changes UiKit's colors at the same moment.
        app.first(MaterialSwitch.class).setChecked(true);
        app.idle();
        assertTrue(prefs().getBoolean("dark_mode", false));
        assertEquals(0xFF0B0B10, UiKit.BACKGROUND);
        // The static flag is cleared by hand, so only the saved preference can restore dark mode
        // after the activity is recreated.
        UiKit.setDarkMode(false);
        app.recreate();
        assertTrue(UiKit.isDarkMode());
    }

    @Test public void logInPickPointAndEmployee() throws Exception {
        app.launch(true);
        app.type("usuario@restaurante.com", "admin");
        app.type("Tu contraseña", "nope");
        app.click("Iniciar sesión");
        app.awaitText("Access Denied");
        app.type("Tu contraseña", "admin");
        // performClick skips AppDriver's idle, which lets the loading screen be seen before the
        // worker's reply is handled.
        app.find("Iniciar sesión").performClick();
        assertNotNull(app.first(LoadingScreenWidget.class));
        app.await("sales points", () -> app.first(SalesPointScreenWidget.class) != null);
        assertEquals("admin", prefs().getString("user", ""));
        // A sales point whose session is closed shows a notice and stays on the sales point list.
        app.click("Terraza de verano, caja cerrada; abre la sesión en Odoo para continuar");
        app.view("Abre la sesión de este punto de venta en Odoo para comenzar a pedir.");
        assertNotNull(app.first(SalesPointScreenWidget.class));
        app.click("Sala principal, caja abierta");
        app.click("Ana García, Requiere PIN");
        for (String digit : new String[]{"0", "0", "0", "0"}) app.click(digit);
        app.click("Confirmar PIN");
        app.awaitText("PIN de empleado incorrecto.");
        // A wrong PIN keeps the employee screen open so the PIN can be tried again.
        assertNotNull(app.first(EmployeeScreenWidget.class));
        for (String digit : new String[]{"1", "2", "3", "4"}) app.click(digit);
        app.click("Confirmar PIN");
        app.await("tables", () -> app.first(TableScreenWidget.class) != null);
        app.view("AG");
        app.click("Volver");
        app.await("employees", () -> app.first(EmployeeScreenWidget.class) != null);
        app.click("Volver");
        app.click("Volver al inicio de sesión");
        app.await("login", () -> app.first(LoginScreenWidget.class) != null);
    }

    @Test public void floorPlanSwitchesFloorsAndShowsStates() throws Exception {
        app.launch(true);
        app.click("Iniciar sesión");
        app.click("Sala principal, caja abierta");
        app.click("Luis Pérez, Acceso directo");
        app.view("A04, ocupada");
        app.view("A01, libre");
        // A06 is not drawn on the main floor, which proves that only the selected floor's tables
        // are shown.
        assertNull(app.find("A06, libre"));
        assertTrue(app.first(StatusBarWidget.class) != null);
        app.click("Terraza, categoría");
        app.view("A11, libre");
        assertNull(app.find("A01, libre"));
        app.screenshot("floor-plan");
    }

    @Test public void openTablesAndReachTheMenu() throws Exception {
        toMenu(app);
        JSONArray orders = app.odoo.all("pos.order");
        // The server already had one order, and opening A01 adds the second, with two guests.
        assertEquals(2, orders.length());
        assertEquals(2, orders.getJSONObject(1).getInt("customer_count"));
        app.click("Volver a las mesas");
        app.click("A04, ocupada");
        // An occupied table opens its welcome screen instead of the guest count.
        app.await("welcome", () -> app.first(TableWelcomeScreenWidget.class) != null);
        app.click("Volver a las mesas");
        app.click("A05, libre");
        app.click("0");
        app.click("Abrir mesa");
        app.view("Introduce al menos 1 comensal.");
        // Zero guests are refused on the tablet, so no order is created in Odoo.
        assertEquals(2, app.odoo.all("pos.order").length());
    }

    @Test public void menuAddsProductsWithinTheLimit() throws Exception {
        toMenu(app);
        app.view("Croquetas caseras, 8,50 €, 0. Etiquetas: Nuevo. Alérgenos: Gluten, Huevos, Leche");
        app.click("Añadir Croquetas caseras");
        app.view("Ver pedido, 1 productos");
        app.await("line in Odoo", () -> app.odoo.all("pos.order.line").length() == 2);
        // The product image loads separately, so the test waits until the first card's image view
        // has a drawable.
        app.await("image", () -> app.first(ProductWidget.class) != null
                && app.all(app.first(ProductWidget.class), ImageView.class).get(0).getDrawable() != null);
        app.click("Principales");
        app.click("Añadir Hamburguesa de la casa");
        app.click("Beicon  +2,00 €");
        app.click("Añadir al pedido · 14,00 €");
        app.await("burger in Odoo", () -> app.odoo.all("pos.order.line").length() == 3);
        JSONObject burger = app.odoo.all("pos.order.line").getJSONObject(2);
        // Picking bacon adds its value next to the one already chosen. The price is 12,00 + 2,00 =
        // 14,00.
        assertEquals("[1,5]", burger.getJSONArray("attribute_value_ids").toString());
        assertEquals(14.0, burger.getDouble("price_subtotal_incl"), 0.001);
        app.view("Platos 2 / 6");
        // After croquetas and burger, 2 of 6 are used, so only four of the five hake clicks fit,
        // reaching 6 / 6.
        for (int i = 0; i < 5; i++) app.click("Añadir Merluza a la plancha");
        app.view("Máximo 3 productos por comensal (6 para esta mesa). Las categorías exentas no cuentan.");
        app.view("Platos 6 / 6");
        app.click("Bebidas");
        app.click("Añadir Agua mineral");
        // Drinks are exempt, so the water leaves the dish count at 6 but raises the cart count to
        // 7.
        app.view("Platos 6 / 6");
        app.view("Ver pedido, 7 productos");
        app.screenshot("menu");
    }

    @Test public void languageAndCatalogReload() throws Exception {
        toMenu(app);
        // The product name is stored per language. Reopening the table reloads the catalog and
        // shows the new Spanish name.
        app.odoo.put("product.product", 1, new JSONObject().put("name", new JSONObject()
                .put("es_ES", "Croquetas de la abuela").put("en_US", "Granny's croquettes")));
        app.click("Volver a las mesas");
        app.click("A01, ocupada");
        app.click("Empezar pedido");
        app.view("Croquetas de la abuela, 8,50 €, 0. Etiquetas: Nuevo. Alérgenos: Gluten, Huevos, Leche");
        app.click("Idioma");
        app.click("English (US)");
        // The language change takes effect once the activity is rebuilt, with the strings and the
        // catalog both in English.
        app.recreate();
        app.await("english menu", () -> app.find("CATEGORIES") != null);
        app.view("Granny's croquettes, 8,50 €, 0. Tags: New. Allergens: Gluten, Eggs, Milk");
        app.view("Starters");
        app.click("Back to the tables");
        app.click("A01, ocupada");
        app.view("Start order");
    }
}
