package scanner;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;

/** What the scanner intent is built from: its activity, barcode formats, extras and capture screen. */
public final class ScanIntentOptions {
    public Activity activity;
    public List<String> formats;
    public HashMap<String, Object> extras = new HashMap<>();
    public Class<?> captureActivity;

    public ScanIntentOptions(Activity activity) {
        this.activity = activity;
    }
}
