package dev.bradenex.main;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Passes a payload to the page: kind 0 hands a reply to the Android reply hook,
 * any other kind hands a quoted voice action to the voice action hook.
 */
public final class JsEvalTask implements Runnable {
    /**
     * 0 selects the reply hook. Every other value selects the voice action hook.
     */
    public final int kind;
    public final MainActivity activity;
    public final String payload;

    public JsEvalTask(MainActivity activity, String payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                WebView wv = activity.webView;
                if (wv != null) {
                    // payload is pasted in as raw JavaScript, so it must already be a valid
                    // expression such as a JSON literal. The && guard skips the call when the page
                    // defines no hook.
                    wv.evaluateJavascript("window.desmodusAndroidReply && window.desmodusAndroidReply(" + payload + ')', null);
                }
                return;
            }
            default: {
                WebView wv = activity.webView;
                if (wv != null) {
                    // JSONObject.quote makes a string literal, so say "hi" becomes "say \"hi\"" in
                    // the script.
                    wv.evaluateJavascript("window.desmodusVoiceAction && window.desmodusVoiceAction(" + JSONObject.quote(payload) + ')', null);
                }
                return;
            }
        }
    }
}
