package androidx.emoji2.text;

import android.net.Uri;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.json.JSONObject;

import dev.bradenex.main.JsEvalTask;
import dev.bradenex.main.Logger;
import dev.bradenex.main.MainActivity;
import util.Streams;

/**
 * commitSave's worker: copies the file at path into the document at uri, then tells the page
 * through its reply hook whether it was saved.
 */
public final class j_2 implements Runnable {
    public final int kind;
    public final String path;
    public final MainActivity activity;
    public final String uri;

    public j_2(String path, MainActivity activity, String uri, int kind) {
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
            Streams.copy(in, Objects.requireNonNull(out, "no output stream"));
            saved = true;
        } catch (Exception e) {
            Logger.Companion.error("saving " + uri + " failed: " + e);
        }
        String reply = "{\"uri\":" + JSONObject.quote(uri) + ",\"saved\":" + saved + "}";
        activity.runOnUiThread(new JsEvalTask(activity, reply, 0));
    }
}
