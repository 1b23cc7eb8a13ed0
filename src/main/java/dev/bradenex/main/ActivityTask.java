/*
 * Runs one activity-side job chosen by kind and reports its outcome to the MainActivity under
 * callbackId. The file branch resolves each Uri's display name through the content resolver,
 * copies the bytes into its own cache folder and sends the collected absolute paths as a
 * JSONArray. The scanner branch fills a ScanIntentOptions, turns it into a scan Intent with typed
 * extras and hands it to launchPicker with REQUEST_SCAN_QR. The microphone branch answers at once
 * when permission is already held; otherwise it parks callbackId in activity.pendingMicRequest,
 * where one request at most waits.
 */
package dev.bradenex.main;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kotlin.io.CloseableKt;

import org.json.JSONArray;

import scanner.ScanIntentOptions;
import util.Streams;

/**
 * Activity work chosen by kind: 0 copies picked files into the cache and reports
 * their paths, 1 launches the QR code scanner, anything else asks for the
 * microphone permission.
 */
public final class ActivityTask implements Runnable {

    /**
     * Branch selector read by run; data must match it: an ArrayList of Uri for 0, a String prompt
     * or null for 1, a MainActivity.Bridge otherwise, or the casts in run throw
     * ClassCastException.
     */
    public final int kind;

    public final MainActivity activity;

    public final Object data;

    /**
     * Id handed back with every result so the caller can match the answer; the microphone branch
     * may store it and answer it later.
     */
    public final long callbackId;

    /**
     * Shortcut for the scanner case: kind is fixed to 1 and data is the prompt text.
     */
    public ActivityTask(MainActivity activity, String data, long callbackId) {
        this(data, activity, callbackId, 1);
    }

    public ActivityTask(Object data, MainActivity activity, long callbackId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                // A null prompt is allowed and simply leaves PROMPT_MESSAGE unset.
                String prompt = (String) data;
                ScanIntentOptions options = new ScanIntentOptions(activity);
                options.formats = Arrays.asList("QR_CODE");
                // hints is the options' own extras map, so these puts are what the loop below
                // copies into the Intent.
                HashMap<String, Object> hints = options.extras;
                if (prompt != null) {
                    hints.put("PROMPT_MESSAGE", prompt);
                }
                hints.put("BEEP_ENABLED", Boolean.FALSE);
                hints.put("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
                // Falls back to the library's CaptureActivity when the options name no scanner
                // screen.
                if (options.captureActivity == null) {
                    options.captureActivity = CaptureActivity.class;
                }
                Intent intent = new Intent(options.activity, options.captureActivity);
                intent.setAction("com.google.zxing.client.android.SCAN");
                // Formats are joined by commas, e.g. ["QR_CODE", "EAN_13"] becomes
                // "QR_CODE,EAN_13"; here the list holds only "QR_CODE".
                if (options.formats != null) {
                    StringBuilder joinedByComma = new StringBuilder();
                    for (String format : options.formats) {
                        if (joinedByComma.length() > 0) {
                            joinedByComma.append(',');
                        }
                        joinedByComma.append(format);
                    }
                    intent.putExtra("SCAN_FORMATS", joinedByComma.toString());
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // Each hint goes in through the putExtra overload for its runtime type, so the
                // scanner reads a Boolean hint such as BEEP_ENABLED as a boolean extra; types not
                // listed are sent as their toString text.
                for (Map.Entry<String, Object> entry : hints.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof Integer) {
                        intent.putExtra(key, (Integer) value);
                    } else if (value instanceof Long) {
                        intent.putExtra(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        intent.putExtra(key, (Boolean) value);
                    } else if (value instanceof Double) {
                        intent.putExtra(key, (Double) value);
                    } else if (value instanceof Float) {
                        intent.putExtra(key, (Float) value);
                    } else if (value instanceof Bundle) {
                        intent.putExtra(key, (Bundle) value);
                    } else if (value instanceof int[]) {
                        intent.putExtra(key, (int[]) value);
                    } else if (value instanceof long[]) {
                        intent.putExtra(key, (long[]) value);
                    } else if (value instanceof boolean[]) {
                        intent.putExtra(key, (boolean[]) value);
                    } else if (value instanceof double[]) {
                        intent.putExtra(key, (double[]) value);
                    } else if (value instanceof float[]) {
                        intent.putExtra(key, (float[]) value);
                    } else if (value instanceof String[]) {
                        intent.putExtra(key, (String[]) value);
                    } else {
                        intent.putExtra(key, value.toString());
                    }
                }
                activity.launchPicker(callbackId, MainActivity.REQUEST_SCAN_QR, intent);
                return;
            }
            case 0: {
                ArrayList uris = (ArrayList) data;
                JSONArray paths = new JSONArray();
                for (Object next : uris) {
                    Uri uri = (Uri) next;
                    // path is reset per Uri, so a failed copy drops only that entry; the reported
                    // array can be shorter than the input, or empty.
                    String path = null;
                    try {
                        String name = null;
                        Cursor cur = activity.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                        if (cur != null) {
                            try {
                                if (cur.moveToFirst()) {
                                    name = cur.getString(0);
                                }
                            } catch (Throwable it) {
                                // Closes the cursor with the failure attached and rethrows it; on
                                // success the cursor is closed just after.
                                try {
                                    throw it;
                                } catch (Throwable th) {
                                    CloseableKt.closeFinally(cur, it);
                                    throw th;
                                }
                            }
                            cur.close();
                        }
                        // Used when the provider returns no row or no display name.
                        String fileName = name != null ? name : "file";
                        // A fresh UUID folder per file keeps two picks with the same name, e.g.
                        // two "photo.jpg", from overwriting each other.
                        File dir = new File(activity.getCacheDir(), "picked/" + UUID.randomUUID());
                        dir.mkdirs();
                        // Slashes become underscores so the name stays one path segment: "a/b.txt"
                        // is written as "a_b.txt".
                        File dest = new File(dir, fileName.replace('/', '_'));
                        InputStream in = activity.getContentResolver().openInputStream(uri);
                        // A null stream throws here and is caught below, so that Uri is skipped.
                        Objects.requireNonNull(in);
                        try {
                            FileOutputStream out = new FileOutputStream(dest);
                            try {
                                Streams.copy(in, out);
                            } catch (Throwable it3) {
                                try {
                                    throw it3;
                                } catch (Throwable th2) {
                                    CloseableKt.closeFinally(out, it3);
                                    throw th2;
                                }
                            }
                            out.close();
                        } catch (Throwable it4) {
                            try {
                                throw it4;
                            } catch (Throwable th3) {
                                CloseableKt.closeFinally(in, it4);
                                throw th3;
                            }
                        }
                        in.close();
                        // The path is reported only after the copy and both closes succeed. On any
                        // failure path stays null.
                        path = dest.getAbsolutePath();
                    } catch (Exception e) {
                        // Failures are logged and the loop moves to the next Uri.
                        Logger.Companion.error("copying picked file failed: " + e);
                    }
                    if (path != null) {
                        paths.put(path);
                    }
                }
                // Sent once, after all Uris, even when the array is empty.
                activity.sendResult(callbackId, paths);
                return;
            }
            default: {
                MainActivity.Bridge bridge = (MainActivity.Bridge) data;
                // Permission already held: answers true with no system prompt.
                if (bridge.hasMicPermission()) {
                    activity.sendResult(callbackId, Boolean.TRUE);
                    return;
                }
                // A request still waiting for an answer is refused before the new one takes its place.
                Long earlier = activity.pendingMicRequest;
                if (earlier != null) {
                    activity.sendResult(earlier.longValue(), Boolean.FALSE);
                }
                // This id is the one a later request will refuse at the check above if it is still
                // waiting.
                activity.pendingMicRequest = callbackId;
                String[] perms;
                // From API 33 on, the notification permission is asked in the same dialog as the
                // microphone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    perms = new String[]{"android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"};
                } else {
                    perms = new String[]{"android.permission.RECORD_AUDIO"};
                }
                activity.requestPermissions(perms, MainActivity.REQUEST_MIC_PERMISSION);
                return;
            }
        }
    }
}
