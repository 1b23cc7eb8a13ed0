/*
 * Acts as the callback for activity result registrations and passes each result to whichever
 * listener the RustWebChromeClient holds at delivery time. The listener field is read on every
 * result, so one set after registration still receives it; when it is null the result is dropped.
 */
package dev.bradenex.main;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Iterator;
import java.util.Map;

/**
 * Forwards activity results to the chrome client: kind 0 reports whether every
 * requested permission was granted, any other kind passes the activity result on.
 */
public final class ResultDispatcher implements ActivityResultCallback {
    /**
     * Decides how the raw result is cast: a Map of permission names to Boolean grants for 0, an
     * ActivityResult otherwise.
     */
    public final int kind;
    public final RustWebChromeClient client;

    public ResultDispatcher(RustWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onActivityResult(Object o) {
        switch (kind) {
            case 0: {
                Map result = (Map) o;
                RustWebChromeClient.PermissionListener permissionListener = client.permissionListener;
                if (permissionListener != null) {
                    Iterator entries = result.entrySet().iterator();
                    // Starts true, so an empty map reports granted; {CAMERA=true,
                    // RECORD_AUDIO=false} reports false. The loop reads every entry without
                    // stopping early.
                    boolean grantedAll = true;
                    while (entries.hasNext()) {
                        if (!((Boolean) ((Map.Entry) entries.next()).getValue())) {
                            grantedAll = false;
                        }
                    }
                    permissionListener.onPermissionResult(grantedAll);
                }
                return;
            }
            default: {
                ActivityResult activityResult = (ActivityResult) o;
                RustWebChromeClient.ActivityResultListener activityResultListener = client.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onActivityResult(activityResult);
                    return;
                }
                return;
            }
        }
    }
}
