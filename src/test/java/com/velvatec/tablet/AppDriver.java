/*
 * Runs MainActivity under Robolectric the way a person would, with an OdooStandIn server that is
 * given the IotStandIn box's address. Tests call launch first, then click, type and await by
 * visible text or content description, and call stop last. Every lookup searches from the front
 * outward: the showing popup, then the showing dialog, then the activity window. await interleaves
 * main-looper idling with short sleeps so that worker-thread replies can land. stop also resets
 * process-wide UI state, so one test's language or theme never carries into the next.
 */
package com.velvatec.tablet;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvatec.tablet.ui.UiKit;

import iot.IotStandIn;
import odoo.OdooStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a person would, against in-process Odoo and IoT box stand-ins. */
final class AppDriver {
    final IotStandIn iot;
    final OdooStandIn odoo;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    AppDriver() throws Exception {
        iot = new IotStandIn(0);
        // The Odoo server is built with the IoT box's address, so the IoT config it serves points
        // at this box.
        odoo = new OdooStandIn(0, iot.address());
    }

    /** Starts the app with the stand-in saved as its server, as the settings screen leaves it. */
    AppDriver launch(boolean serverSaved) {
        if (serverSaved) {
            // Prefs must be written before the activity is built, so that setup already sees a
            // saved server and skips straight past the settings screen.
            RuntimeEnvironment.getApplication().getSharedPreferences("movi", Context.MODE_PRIVATE).edit()
                    .putString("server_url", odoo.url()).putString("database", "restaurante")
                    .putString("user", "admin").putString("password", "admin").apply();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return this;
    }

    void stop() {
        // The activity is torn down before the servers stop, so its last calls do not hit a closed
        // socket.
        if (controller != null) controller.pause().stop().destroy();
        odoo.stop();
        iot.stop();
        // The app's remote strings and theme are process-wide; the next test starts from the defaults.
        RemoteStrings.set(null, null);
        UiKit.setDarkMode(false);
    }

    void recreate() {
        controller.recreate();
        // recreate makes a new activity instance, so the field has to be refreshed or later
        // lookups would search the destroyed one.
        activity = controller.get();
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the worker and the main thread run until the condition holds. */
    void await(String what, BooleanSupplier condition) {
        // At most 400 rounds with a 25 ms sleep each, which is about ten seconds of sleeping plus
        // the idle time. An interrupt ends the wait silently instead of failing the test.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(25); } catch (InterruptedException ignored) { return; }
        }
        // On timeout, the message lists every shown text from front to back, which usually makes
        // clear which screen the app got stuck on.
        StringBuilder shown = new StringBuilder();
        for (View root : roots()) {
            for (TextView view : all(root, TextView.class)) if (view.isShown()) shown.append(view.getText()).append(" | ");
        }
        fail("timed out waiting for " + what + "; shown: " + shown);
    }

    void awaitText(String text) {
        await(text, () -> find(text) != null);
    }

    /** Views of the activity and of the dialog in front, by text or content description. */
    View find(String text) {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) return found;
        }
        return null;
    }

    View view(String text) {
        awaitText(text);
        return find(text);
    }

    /** Clicks the view, or the nearest parent that listens for clicks. */
    void click(String text) {
        View view = view(text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    void type(String hint, String value) {
        for (View root : roots()) {
            List<EditText> fields = all(root, EditText.class);
            for (EditText field : fields) {
                // A field without a hint becomes the string "null" here, so it never matches a
                // real hint.
                if (hint.equals(String.valueOf(field.getHint()))) {
                    field.setText(value);
                    return;
                }
            }
        }
        fail("no field " + hint);
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        // Front-most windows go first, so text that is on both a dialog and the activity beneath
        // it resolves to the dialog.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) roots.add(popup.getContentView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        UiBasicsTest.collect(view, type, out);
        return out;
    }

    <T extends View> T first(Class<T> type) {
        // Only the activity window is searched, never a dialog or popup.
        List<T> found = all(activity.getWindow().getDecorView(), type);
        return found.isEmpty() ? null : found.get(0);
    }

    private static View find(View view, String text) {
        // Hidden or gone subtrees are skipped entirely, so text on a screen that has been swapped
        // out is not found.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The content description is checked before the text, so a row that is labelled with a
        // description wins over its own inner labels.
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are scanned last to first, so the child drawn on top is returned first when
            // two siblings carry the same text.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Draws the activity into target/NAME.png, for a person to look at. */
    void screenshot(String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws if the decor has not been laid out and has a zero size. The target
        // directory must already exist for the file to open.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
