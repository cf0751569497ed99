/*
 * Lets the web layer copy a local file to a place the user picks. saveFile checks sourcePath and
 * opens the system create-document picker with the suggested name and MIME type. The same
 * PluginCall is carried through startActivityForResult to handleSaveResult, which reads sourcePath
 * from it again, streams the file to the chosen URI and resolves with that URI. A cancelled
 * picker, a missing target or a failed copy rejects the call.
 */
package com.velvator.blogreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "SaveFile")
public class SaveFilePlugin extends Plugin {

    @PluginMethod
    public void saveFile(PluginCall call) {
        String sourcePath = call.getString("sourcePath");
        if (sourcePath == null) {
            call.reject("Missing 'sourcePath'");
            return;
        }
        // Defaults apply when the caller omits these keys: a call with only sourcePath saves as
        // "backup.json" with type application/json.
        String suggestedName = call.getString("suggestedName", "backup.json");
        String mimeType = call.getString("mimeType", "application/json");

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, suggestedName);

        // This string must match the callback method's name exactly, since the result is routed by
        // that name.
        startActivityForResult(call, intent, "handleSaveResult");
    }

    @ActivityCallback
    private void handleSaveResult(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) return;

        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("Speichern abgebrochen");
            return;
        }

        Uri destUri = result.getData().getData();
        if (destUri == null) {
            call.reject("Kein Ziel ausgewählt");
            return;
        }

        String sourcePath = call.getString("sourcePath");
        Uri sourceUri = Uri.parse(sourcePath);
        String resolvedPath = sourcePath;
        if (sourceUri.getScheme() == null || "file".equals(sourceUri.getScheme())) {
            resolvedPath = sourceUri.getPath();
        }

        try (InputStream in = new FileInputStream(new File(resolvedPath));
             OutputStream out = getContext().getContentResolver().openOutputStream(destUri)) {
            if (out == null) {
                call.reject("Konnte Datei nicht öffnen");
                return;
            }
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read reports end of stream; an empty source leaves an
            // empty destination file.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (Exception e) {
            call.reject("Fehler beim Schreiben: " + e.getMessage(), e);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("uri", destUri.toString());
        call.resolve(ret);
    }
}
