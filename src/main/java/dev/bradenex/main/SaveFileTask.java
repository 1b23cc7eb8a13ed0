/*
 * Starts a create-document picker that suggests a file name and MIME type, then hands it to
 * launchPicker with REQUEST_SAVE_FILE and the caller's callbackId.
 */
package dev.bradenex.main;

import android.content.Intent;

/** Opens the create-document picker for a file of the given name and MIME type. */
public final class SaveFileTask implements Runnable {
    public final MainActivity activity;
    public final long callbackId;
    public final String mimeType;
    public final String name;

    public SaveFileTask(MainActivity activity, long callbackId, String mimeType, String name) {
        this.activity = activity;
        this.callbackId = callbackId;
        this.mimeType = mimeType;
        this.name = name;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, name);
        activity.launchPicker(callbackId, MainActivity.REQUEST_SAVE_FILE, intent);
    }
}
