/*
 * Tests run under Robolectric on a plain Activity that themedActivity themes first, then build the
 * app's widgets and check what they show and hand to callbacks. Some tests also check static rules
 * such as URL normalising, allergen icons and locales. The image test runs a local NanoHTTPD
 * server that records each request's host and cookie. RemoteStrings is static, so the @After
 * method clears it between tests, and collect walks a view tree to find the widgets a test must
 * tap.
 */
package com.velvatec.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocaleManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvatec.tablet.ui.AllergenIcons;
import com.velvatec.tablet.ui.EmployeeScreenWidget;
import com.velvatec.tablet.ui.L10n;
import com.velvatec.tablet.ui.MoviButton;
import com.velvatec.tablet.ui.MoviScaffold;
import com.velvatec.tablet.ui.MoviTextField;
import com.velvatec.tablet.ui.PosListItemWidget;
import com.velvatec.tablet.ui.ProductOptionsDialog;
import com.velvatec.tablet.ui.UiKit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's own widgets under its theme, and the rules that need no server. */
@RunWith(RobolectricTestRunner.class)
public class UiBasicsTest {
    /**
     * RemoteStrings holds static state, so without this reset the strings set in one test would
     * still be returned by UiKit.t in the next.
     */
    @After public void clearRemote() { RemoteStrings.set(null, null); }

    /**
     * Each widget test starts here, so the widgets are built after R.style.AppTheme is set and
     * UiKit.applyTheme has run on the same activity.
     */
    private Activity themedActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        UiKit.applyTheme(activity, false);
        return activity;
    }

    @Test public void screensBuildUnderTheAppTheme() throws Exception {
        Activity activity = themedActivity();
        MoviScaffold page = new MoviScaffold(activity, "Prueba", true, activity::finish);
        MoviButton login = new MoviButton(activity, activity.getString(R.string.login_button));
        page.content.addView(login);
        page.content.addView(new MoviTextField(activity, "Usuario", "usuario", false));
        activity.setContentView(page);
        // The login button is expected to carry an icon as well as its label.
        assertTrue(login.getIcon() != null);
        JSONArray employees = new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "Ana").put("has_pin", true))
                .put(new JSONObject().put("id", 2).put("name", "Luis").put("has_pin", false));
        List<JSONObject> tapped = new ArrayList<>();
        EmployeeScreenWidget screen = new EmployeeScreenWidget(activity, employees, activity::finish, tapped::add);
        activity.setContentView(screen);
        List<PosListItemWidget> rows = new ArrayList<>();
        // Rows are found depth first, so they come back in the order of the employees array: index
        // 1 is Luis.
        collect(screen, PosListItemWidget.class, rows);
        assertEquals(2, rows.size());
        rows.get(1).performClick();
        assertEquals("Luis", tapped.get(0).optString("name"));
    }

    @Test public void remoteStringsWinOnlyInTheDevicesLanguage() throws Exception {
        Activity activity = themedActivity();
        // The device language is set to es_ES before any remote strings are registered.
        L10n.set(activity, "es_ES");
        RemoteStrings.set("es_ES", new JSONObject().put("login_welcome", "Hola equipo"));
        assertEquals("Hola equipo", UiKit.t(activity, R.string.login_welcome));
        // A string Odoo does not serve falls back to the bundled one.
        assertEquals("Contraseña", UiKit.t(activity, R.string.login_password_label));
        // Remote strings for en_US do not match the es_ES device language, so the bundled Spanish
        // string is used again.
        RemoteStrings.set("en_US", new JSONObject().put("login_welcome", "Hello team"));
        assertEquals("Bienvenido", UiKit.t(activity, R.string.login_welcome));
        // Format arguments still pass through UiKit.t: the count 3 fills the plural resource.
        assertEquals("Ver pedido, 3 productos", UiKit.t(activity, R.string.menu_cart_desc, 3));
    }

    @Test public void rulesThatNeedNoServer() {
        // Surrounding spaces and the trailing "/odoo/action/" are dropped, and https is added when
        // no scheme is given.
        assertEquals("https://odoo.example.com/shop", OdooClient.normalize(" odoo.example.com/shop/odoo/action/ "));
        // An explicit http scheme and port are kept, and only the "/web/login" path is removed.
        assertEquals("http://127.0.0.1:8069", OdooClient.normalize("http://127.0.0.1:8069/web/login"));
        assertEquals(R.drawable.ic_allergen_02_crustaceans, AllergenIcons.drawableFor("Crustáceos"));
        assertEquals(R.drawable.ic_allergen_05_peanuts, AllergenIcons.drawableFor("Peanuts"));
        // A blank allergen name maps to 0, meaning no drawable.
        assertEquals(0, AllergenIcons.drawableFor("  "));
        assertEquals("en", L10n.language("en_US"));
        // An extra suffix after the country still yields the language "es".
        assertEquals("es", L10n.locale("es_ES_x").getLanguage());
        assertNotEquals(0, R.id.product_image_request);
    }

    @Test public void followingTheSystemLanguageClearsTheAppLocales() {
        Activity activity = themedActivity();
        L10n.choose(activity, "en_US");
        // Choosing null after a real locale must leave the application locale list empty.
        L10n.choose(activity, null);
        assertTrue(activity.getSystemService(LocaleManager.class).getApplicationLocales().isEmpty());
    }

    @Test public void requiredChoiceMustBeMadeBeforeAdding() throws Exception {
        Activity activity = themedActivity();
        List<JSONObject> added = new ArrayList<>();
        JSONArray groups = new JSONArray().put(new JSONObject().put("id", 1).put("name", "Salsas")
                .put("multi", true).put("required", true)
                .put("values", new JSONArray().put(new JSONObject().put("id", 4).put("name", "Alioli"))));
        // One group is both multi and required, and none of its values is picked before the add
        // button is pressed.
        ProductOptionsDialog.attributes(activity, new JSONObject().put("name", "Patatas").put("price", 4),
                groups, added::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<MoviButton> buttons = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), MoviButton.class, buttons);
        for (MoviButton button : buttons) {
            // The button is matched by the start of its label, because the label may carry more
            // text after it.
            if (button.getText().toString().startsWith("Añadir al pedido")) button.performClick();
        }
        // A missing required choice must keep the dialog open and must not call the add callback.
        assertTrue(added.isEmpty());
        assertTrue(dialog.isShowing());
    }

    @Test public void imageSessionCookieGoesOnlyToTheOdooServer() throws Exception {
        List<String> cookies = new CopyOnWriteArrayList<>();
        NanoHTTPD server = new NanoHTTPD(0) {
            @Override public Response serve(IHTTPSession session) {
                cookies.add(session.getHeaders().get("host") + " " + session.getHeaders().get("cookie"));
                // Answering 404 makes every image load fail, so the test looks only at which
                // requests were made.
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "");
            }
        };
        server.start();
        try {
            int port = server.getListeningPort();
            ProductOptionsDialog.details(themedActivity(), new JSONObject().put("id", 1).put("name", "Croquetas")
                    .put("image_1920_url", "http://127.0.0.1:" + port + "/foto.png")
                    .put("_base_url", "http://localhost:" + port)
                    .put("_session_cookie", "session_id=abc"), ignored -> {});
            // The loads happen on other threads, so the test polls up to 100 times 50 ms (5 s) for
            // two requests. The list is copy-on-write because the server thread adds to it while
            // the test reads it.
            for (int i = 0; i < 100 && cookies.size() < 2; i++) Thread.sleep(50);
            assertEquals(List.of("127.0.0.1:" + port + " null", "localhost:" + port + " session_id=abc"), cookies);
        } finally {
            server.stop();
        }
    }

    /**
     * The walk is pre-order: a view is added before its children, which are visited in child index
     * order.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }
}
