/*
 * Launches MainActivity through the launcher intent and checks two things it sets up. The first is
 * a Capacitor bridge with a WebView and the SaveFile plugin. The second is crash handling: the
 * latest uncaught exception is written as JSON to pending-crash.json in the files dir, and every
 * exception is still passed on to the default handler that was in place before launch.
 */
package com.velvator.blogreader;

import com.getcapacitor.Bridge;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsBridgeWithSaveFilePlugin() throws Exception {
        Bridge bridge = ((MainActivity) Host.launch()).getBridge();
        assertNotNull(bridge.getWebView());
        assertEquals(SaveFilePlugin.class, bridge.getPlugin("SaveFile").getPluginClass());
    }

    @Test
    public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // This recording handler is installed before launch, so the test can tell whether each
        // crash still reaches the default handler the app found when it started.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            File report = new File(Host.launch().getFilesDir(), "pending-crash.json");
            for (String message : new String[]{"first", "second"}) {
                Thread crashing = new Thread(() -> {
                    throw new IllegalStateException(message);
                });
                crashing.start();
                // An uncaught exception's handler runs on the dying thread itself, so join returns
                // only once that crash has been reported and handed on.
                crashing.join();
            }
            JSONObject crash = new JSONObject(new String(Files.readAllBytes(report.toPath()),
                    StandardCharsets.UTF_8));
            // Two crashes were reported, but the file holds only the second: each report replaces
            // the one before.
            assertEquals("java.lang.IllegalStateException: second", crash.getString("message"));
            assertTrue(crash.getString("stack").startsWith("java.lang.IllegalStateException: second"));
            assertTrue(crash.getLong("timestamp") > 0);
            assertEquals(2, handedOn.size());
        } finally {
            // Restores the JVM-wide default so the recording handler does not catch exceptions in
            // later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
