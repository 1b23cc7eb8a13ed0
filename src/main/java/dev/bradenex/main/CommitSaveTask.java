/*
 * Copies a local file into a document the user chose, then reports the outcome to the page as JSON
 * holding the uri and a saved flag. The copy runs on whatever thread calls run, and the reply is
 * posted to the UI thread as a JsEvalTask.
 */
package dev.bradenex.main;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONObject;

import util.Streams;

/**
 * commitSave's worker: copies the file at path into the document at uri, then tells the page
 * through its reply hook whether it was saved.
 */
public final class CommitSaveTask implements Runnable {
    public final int kind;
    public final String path;
    public final MainActivity activity;
    public final String uri;

    public CommitSaveTask(String path, MainActivity activity, String uri, int kind) {
        this.kind = kind;
        this.path = path;
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public final void run() {
        boolean saved = false;
        try (InputStream in = new FileInputStream(path);
             OutputStream out = activity.getContentResolver().openOutputStream(Uri.parse(uri), "wt")) {
            // openOutputStream may return null. requireNonNull turns that into an exception, which
            // the catch below takes, so saved stays false.
            Streams.copy(in, Objects.requireNonNull(out, "no output stream"));
            saved = true;
        } catch (Exception e) {
            Logger.Companion.error("saving " + uri + " failed: " + e);
        }
        String reply = "{\"uri\":" + JSONObject.quote(uri) + ",\"saved\":" + saved + "}";
        activity.runOnUiThread(new JsEvalTask(activity, reply, 0));
    }
}
