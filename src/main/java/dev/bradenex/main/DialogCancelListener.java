/*
 * Holds one JsResult and, when its dialog is cancelled, dismisses the dialog and cancels that
 * result, so the page's waiting alert, confirm or prompt call returns instead of blocking.
 */
package dev.bradenex.main;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/** Companion to {@link DialogClickListener}: cancels the result when the dialog is cancelled. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public DialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (kind) {
            case 0: {
                dialogInterface.dismiss();
                result.cancel();
                return;
            }
            case 1: {
                dialogInterface.dismiss();
                result.cancel();
                return;
            }
            // Kinds 0 and 1 behave the same; any other kind needs a JsPromptResult, or the cast
            // throws ClassCastException.
            default: {
                dialogInterface.dismiss();
                ((JsPromptResult) result).cancel();
                return;
            }
        }
    }
}
