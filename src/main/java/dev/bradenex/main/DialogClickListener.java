/*
 * Each dialog button gets its own listener holding the JsResult and a kind, so the positive button
 * of an alert or confirm confirms while negative buttons cancel; every branch dismisses first so
 * the dialog is gone before the page resumes.
 */
package dev.bradenex.main;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

/**
 * Button handler for JavaScript dialogs: dismisses the dialog, then confirms the
 * result for kinds 0 and 1 and cancels it otherwise.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public DialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Kinds 0 and 1 are identical, as are 2 and the default except that the default needs
        // result to be a JsPromptResult, or its cast throws.
        switch (kind) {
            case 0: {
                dialogInterface.dismiss();
                result.confirm();
                return;
            }
            case 1: {
                dialogInterface.dismiss();
                result.confirm();
                return;
            }
            case 2: {
                dialogInterface.dismiss();
                result.cancel();
                return;
            }
            default: {
                dialogInterface.dismiss();
                ((JsPromptResult) result).cancel();
                return;
            }
        }
    }
}
