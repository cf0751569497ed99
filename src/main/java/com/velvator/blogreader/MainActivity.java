/*
 * Registers the SaveFile plugin with the Capacitor bridge and installs a process-wide handler that
 * writes any uncaught exception as JSON into the app's files directory, then hands the exception
 * on to the handler that was set before.
 */
package com.velvator.blogreader;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered ahead of super.onCreate so that the bridge built there can
        // include this one.
        registerPlugin(SaveFilePlugin.class);
        super.onCreate(savedInstanceState);
        installCrashHandler();
    }

    private void installCrashHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                JSONObject crash = new JSONObject();
                crash.put("message", String.valueOf(throwable));
                crash.put("stack", sw.toString());
                crash.put("timestamp", System.currentTimeMillis());
                // The file name is fixed, so each crash overwrites the record left by the one
                // before.
                File f = new File(getFilesDir(), "pending-crash.json");
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(crash.toString().getBytes("UTF-8"));
                fos.close();
            } catch (Exception ignored) {
                // Wenn auch das schiefgeht, geben wir auf — der Standard-Handler macht den Rest.
            }
            // Forwarding keeps the earlier handler's behaviour; when none was set, this handler
            // only writes the file.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });
    }
}
