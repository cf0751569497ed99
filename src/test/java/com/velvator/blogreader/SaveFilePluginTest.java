/*
 * Drives SaveFile.saveFile the way page script does, by posting Capacitor call messages to the
 * WebView's androidBridge interface. It then answers the document picker the plugin starts and
 * reads back the reply that the bridge evaluates as JavaScript. post sends a call, save waits for
 * the picker and feeds it a result, and answer polls for the reply carrying that call's
 * callbackId. Every call uses a distinct id so replies cannot be mixed up.
 */
package com.velvator.blogreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SaveFile.saveFile as the web layer calls it, through MainActivity's own bridge. */
@RunWith(RobolectricTestRunner.class)
public class SaveFilePluginTest {
    /**
     * The document the fake picker hands back; a test registers an output stream for it to capture
     * what the plugin writes there.
     */
    private static final Uri TARGET = Uri.parse("content://documents/document/backup.json");
    private Activity activity;
    private WebView webView;
    /**
     * The latest picker request, kept by save so tests can check the intent the plugin built.
     */
    private IntentForResult picker;

    @Before
    public void launch() throws Exception {
        activity = Host.launch();
        webView = ((MainActivity) activity).getBridge().getWebView();
    }

    /**
     * Builds the message by plain concatenation, so options must already be JSON text and id must
     * not contain quotes.
     */
    private void post(String id, String options) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"" + id + "\",\"pluginId\":\"SaveFile\",\"methodName\":\"saveFile\","
                        + "\"options\":" + options + "}");
    }

    /** The answer that the bridge evaluates in the WebView for the call. */
    private JSONObject answer(String id) throws Exception {
        String js = Host.await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        // Takes the text between the first '(' and the last ')', so for a reply of the form
        // f({...}) it is the object passed to f, carrying either a data or an error member.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Calls saveFile for sourcePath; the user answers the picker with resultCode and data. */
    private JSONObject save(String id, String sourcePath, int resultCode, Intent data) throws Exception {
        post(id, "{\"sourcePath\":\"" + sourcePath + "\"}");
        // The picker may start only after queued main-looper work has run, so it is polled for
        // rather than read at once.
        picker = Host.await(() -> shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity).receiveResult(picker.intent, resultCode, data);
        return answer(id);
    }

    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void copiesPlainPathAndFileUriIntoPickedDocument() throws Exception {
        File source = new File(activity.getFilesDir(), "export.json");
        Files.write(source.toPath(), "{\"stories\":[1,2]}".getBytes("UTF-8"));
        String[] paths = {source.getPath(), Uri.fromFile(source).toString()};
        for (int i = 0; i < paths.length; i++) {
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            // A new stream on each pass keeps the bytes of the plain-path copy apart from those of
            // the file-URI copy.
            shadowOf(activity.getContentResolver()).registerOutputStream(TARGET, written);
            JSONObject answer = save("c" + i, paths[i], Activity.RESULT_OK, new Intent().setData(TARGET));

            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
            assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
            assertEquals("application/json", picker.intent.getType());
            assertEquals("backup.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(TARGET.toString(), answer.getJSONObject("data").getString("uri"));
            assertEquals("{\"stories\":[1,2]}", written.toString("UTF-8"));
        }
    }

    @Test
    public void rejectsMissingSourceCancelledPickerMissingTargetAndFailedCopy() throws Exception {
        // Without sourcePath the call fails at once, and no picker is started.
        post("none", "{}");
        assertEquals("Missing 'sourcePath'", error(answer("none")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        String missing = new File(activity.getFilesDir(), "missing.json").getPath();
        // The source file is never created, yet the picker still opens. Each outcome below
        // therefore comes from the picker's answer or from the copy after it: first a cancel, then
        // OK without a data URI, then OK with a target where the copy itself fails.
        assertEquals("Speichern abgebrochen", error(save("a", missing, Activity.RESULT_CANCELED, null)));
        assertEquals("Kein Ziel ausgewählt", error(save("b", missing, Activity.RESULT_OK, new Intent())));
        assertTrue(error(save("c", missing, Activity.RESULT_OK, new Intent().setData(TARGET)))
                .startsWith("Fehler beim Schreiben: "));
    }
}
