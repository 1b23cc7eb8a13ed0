/*
 * Builds an open-document intent from a comma-separated MIME list and hands it to the activity's
 * launchPicker along with callbackId and REQUEST_PICK_FILES.
 */
package dev.bradenex.main;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the document picker for the comma-separated MIME types (any type when none is given),
 * allowing several files when multiple is set.
 */
public final class PickFilesTask implements Runnable {
    public final String mimeTypes;
    public final MainActivity activity;
    public final long callbackId;
    public final boolean multiple;

    public PickFilesTask(String mimeTypes, MainActivity activity, long callbackId, boolean multiple) {
        this.mimeTypes = mimeTypes;
        this.activity = activity;
        this.callbackId = callbackId;
        this.multiple = multiple;
    }

    @Override
    public final void run() {
        List<String> types = new ArrayList<>();
        // Each entry is trimmed and blank ones are dropped. " image/png, ,text/plain" gives
        // [image/png, text/plain], and "" gives an empty list.
        for (String type : mimeTypes.split(",")) {
            if (!type.trim().isEmpty()) {
                types.add(type.trim());
            }
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        // When no type is left the extra is omitted, so the picker offers any file.
        if (!types.isEmpty()) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        activity.launchPicker(callbackId, MainActivity.REQUEST_PICK_FILES, intent);
    }
}
