package dev.bradenex.main;

import android.webkit.ValueCallback;

/**
 * Receives the result of a JavaScript evaluation and sends the task to the
 * background unless the script answered "true".
 */
public final class MoveToBackCallback implements ValueCallback {
    /**
     * The activity whose task is moved to the back; nothing here checks it for null.
     */
    public final MainActivity activity;

    public MoveToBackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveValue(Object o) {
        // evaluateJavascript reports the value as JSON text, so a script returning true arrives as
        // "true".
        String canGoBack = (String) o;
        // Any other answer, including null, "false" or "null", backgrounds the task instead of
        // finishing the activity.
        if (!"true".equals(canGoBack)) {
            activity.moveTaskToBack(true);
        }
    }
}
