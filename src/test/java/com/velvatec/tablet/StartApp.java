package com.velvatec.tablet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's Start: starts the stand-ins, saves the Odoo stand-in as the server setting,
 * launches MainActivity under Robolectric and writes its screen to target/start.png. Not part of
 * the test run; started with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rES-w1280dp-h800dp-xlarge-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void start() throws Exception {
        AppDriver app = new AppDriver();
        System.out.println("Odoo stand-in: " + app.odoo.url() + " · IoT box stand-in: " + app.iot.address());
        app.launch(true);
        app.screenshot("start");
        System.out.println("MainActivity started; its screen is in target/start.png");
        app.stop();
    }
}
