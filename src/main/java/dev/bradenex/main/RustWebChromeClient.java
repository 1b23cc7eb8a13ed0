/*
 * Connects the page's dialog, permission and file-input hooks to native UI. Each dialog hook shows
 * an AlertDialog and returns true, so the web view waits for the JsResult that a button or a
 * cancel settles. Permission requests and file choosers each store a one-shot listener in a public
 * field and then launch through one of the two launchers registered in the constructor. A second
 * request of the same kind made before the first is answered replaces the stored listener.
 */
package dev.bradenex.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's chrome client: its alert, confirm and prompt dialogs, its permission requests and its
 * file inputs, answered through the activity's result launchers.
 */
public class RustWebChromeClient extends WebChromeClient {

    /** Whether every Android permission asked for was granted. */
    public interface PermissionListener {
        void onPermissionResult(Boolean granted);
    }

    /** The result of an activity started for the page. */
    public interface ActivityResultListener {
        void onActivityResult(ActivityResult result);
    }

    /** Answers the permission request in flight; set by onPermissionRequest. */
    public PermissionListener permissionListener;

    /** Answers the file chooser in flight; set by onShowFileChooser. */
    public ActivityResultListener activityResultListener;

    private final WryActivity activity;
    /**
     * Requests several Android permissions in one prompt.
     */
    private final ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Starts the file chooser's intent and returns its ActivityResult.
     */
    private final ActivityResultLauncher<Intent> activityLauncher;

    @SuppressWarnings("unchecked")
    public RustWebChromeClient(WryActivity activity) {
        this.activity = activity;
        // registerForActivityResult must run before the activity reaches STARTED. That holds here
        // because WryActivity builds this client in onCreate.
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new ResultDispatcher(this, 0));
        activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ResultDispatcher(this, 1));
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(result, 0))
                .setOnCancelListener(new DialogCancelListener(result, 0))
                .show();
        // Returning true tells the web view that this client settles result. OK and cancel both
        // settle it, so the page's script is not left blocked.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new DialogClickListener(result, 2))
                .setOnCancelListener(new DialogCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText input = new EditText(activity);
        // The field is pre-filled with the page's default value, so pressing OK without editing
        // returns that value unchanged.
        input.setText(defaultValue);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    // Confirms with the field's text as it is now, which may be empty.
                    result.confirm(input.getText().toString());
                })
                .setNegativeButton(android.R.string.cancel, new DialogClickListener(result, 3))
                .setOnCancelListener(new DialogCancelListener(result, 2))
                .show();
        return true;
    }

    /** Asks Android for the permissions behind the page's resources, then grants or denies them. */
    @Override
    public void onPermissionRequest(PermissionRequest request) {
        List<String> permissions = new ArrayList<>();
        // Only audio and video capture map to an Android permission. Any other resource adds
        // nothing to the list, yet grant below still passes every resource the page asked for.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.RECORD_AUDIO");
            } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.CAMERA");
            }
        }
        // The listener is stored before launch so that the result can find it. It grants exactly
        // the page's resources or denies the whole request.
        permissionListener = granted -> {
            if (granted) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        };
        permissionLauncher.launch(permissions.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // The page's callback gets one value per chooser through chosenUris, null included when
        // the user cancels.
        activityResultListener = result -> callback.onReceiveValue(chosenUris(result));
        // createIntent builds the intent from the file input's accept types and mode.
        activityLauncher.launch(params.createIntent());
        // Returning true claims the chooser, which leaves the callback to this client.
        return true;
    }

    /** The files a chooser returned: several as ClipData, one as data; null when cancelled. */
    private static Uri[] chosenUris(ActivityResult result) {
        Intent data = result.getData();
        // A cancel or a missing intent gives null, which the page takes as no file chosen.
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return null;
        }
        ClipData clip = data.getClipData();
        // A multiple selection arrives as ClipData, so three picked files give a three-element
        // array. A single pick is read from data below.
        if (clip != null) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
