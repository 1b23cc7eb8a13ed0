/*
 * Exercises the RustWebChromeClient installed on a launched MainActivity. Dialogs are clicked or
 * cancelled through ShadowAlertDialog, permission prompts are answered through Host.answerPrompt,
 * and file choosers through the shadow activity's receiveResult. Each case checks what reaches the
 * page: the JsResult outcome, the resources granted or denied, or the URIs passed to the input's
 * callback.
 */
package dev.bradenex.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.widget.EditText
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ChromeClientTest {
    private val host = Host()
    /**
     * A getter, so each use reads the client currently set on the web view.
     */
    private val client get() = host.web.webChromeClient as RustWebChromeClient

    /** Shows a page dialog and does [act] to it as the user would: "cancelled", or what the page's call got. */
    private fun dialog(prompt: Boolean, show: (JsResult) -> Unit, act: (AlertDialog) -> Unit): Any? {
        // The "unanswered" starting value tells a dialog that never settled apart from one that
        // was confirmed or cancelled.
        var confirmed: Any? = "unanswered"
        // A cancel also reaches this receiver, with a false result. That is why cancellation is
        // read from the shadow at the end instead of from confirmed.
        val receiver = JsResult.ResultReceiver { confirmed = if (it is JsPromptResult) it.stringResult else it.result }
        val result = if (prompt) JsPromptResult(receiver) else JsResult(receiver)
        show(result)
        act(ShadowAlertDialog.getLatestAlertDialog())
        // AlertDialog delivers button clicks through a Handler message, so the main looper is
        // idled before the outcome is read.
        shadowOf(Looper.getMainLooper()).idle()
        return if (shadowOf(result).wasCancelled()) "cancelled" else confirmed
    }

    /**
     * Returns an action that clicks the given dialog button.
     */
    private fun click(button: Int) = { d: AlertDialog -> d.getButton(button).performClick(); Unit }
    private val cancel = { d: AlertDialog -> d.cancel() }
    private val ok = click(AlertDialog.BUTTON_POSITIVE)
    private val no = click(AlertDialog.BUTTON_NEGATIVE)

    @Test
    fun pageDialogsAnswerThePage() {
        val view = host.activity.webView
        val alert = { r: JsResult -> client.onJsAlert(view, "", "Saved", r); Unit }
        val confirm = { r: JsResult -> client.onJsConfirm(view, "", "Leave?", r); Unit }
        val prompt = { r: JsResult -> client.onJsPrompt(view, "", "Name?", "Ann", r as JsPromptResult); Unit }

        // On an alert, OK confirms true, and the dialog shows the page's message.
        assertEquals(true, dialog(false, alert) { assertEquals("Saved", shadowOf(it).message); ok(it) })
        assertEquals("cancelled", dialog(false, alert, cancel))
        assertEquals(true, dialog(false, confirm, ok))
        // The confirm dialog's negative button cancels the result rather than confirming false, so
        // the page sees the same thing as a dismissal.
        assertEquals("cancelled", dialog(false, confirm, no))
        assertEquals("cancelled", dialog(false, confirm, cancel))
        // The prompt opens pre-filled with "Ann". After the text is edited to "Ann Lee", OK
        // returns the edited text.
        assertEquals("Ann Lee", dialog(true, prompt) {
            val input = shadowOf(it).view as EditText
            assertEquals("Ann", input.text.toString())
            input.setText("Ann Lee")
            ok(it)
        })
        assertEquals("cancelled", dialog(true, prompt, no))
        assertEquals("cancelled", dialog(true, prompt, cancel))
    }

    /**
     * PermissionRequest is abstract. This stub records whether grant or deny was called and with
     * which resources.
     */
    private class Request(private val resource: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("file:///android_asset/")
        override fun getResources() = arrayOf(resource)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun pagePermissionRequestsFollowAndroidsAnswer() {
        val mic = Request(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        client.onPermissionRequest(mic)
        assertArrayEquals(arrayOf("android.permission.RECORD_AUDIO"), shadowOf(host.activity).lastRequestedPermission.requestedPermissions)
        // Result 0 is PERMISSION_GRANTED, so the page's own resource names are granted, not the
        // Android permission.
        host.answerPrompt(0)
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), mic.granted)

        val camera = Request(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        client.onPermissionRequest(camera)
        assertArrayEquals(arrayOf("android.permission.CAMERA"), shadowOf(host.activity).lastRequestedPermission.requestedPermissions)
        // Result -1 is PERMISSION_DENIED, so the request is denied and grant is never called.
        host.answerPrompt(-1)
        assertEquals(true, camera.denied)
        assertNull(camera.granted)
    }

    private class Chooser : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileInputGetsTheChosenFiles() {
        val shadow = shadowOf(host.activity)
        // chosen starts as an empty array rather than null, so the final assertNull proves that
        // the cancel delivered null.
        var chosen: Array<Uri>? = arrayOf()
        val picked = Uri.parse("content://files/a.png")
        client.onShowFileChooser(host.activity.webView, { chosen = it }, Chooser())
        val opened = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, opened.action)
        // A single pick arrives as the result's data, so chosen holds exactly that one URI.
        shadow.receiveResult(opened, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)

        client.onShowFileChooser(host.activity.webView, { chosen = it }, Chooser())
        // A cancelled chooser with no intent hands the page null.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }
}
