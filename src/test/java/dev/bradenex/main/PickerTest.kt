/*
 * Drives MainActivity's file picker, QR scanner, document save and microphone permission through
 * the bridge under Robolectric. Each launched intent or permission prompt is answered as Android
 * would answer it, and the reply is read back through Host. Every bridge call carries a numeric
 * id, and the tests check that the reply has the same id with a result or null. Files are served
 * by a FolderProvider registered under the authority "files", so the content URIs that provided
 * builds point at real files in its folder. Each test opens a picker before calling answer,
 * because answer takes the next activity started for a result.
 */
package dev.bradenex.main

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import com.journeyapps.barcodescanner.CaptureActivity
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private lateinit var host: Host
    private lateinit var provider: FolderProvider
    private val shadow: ShadowActivity get() = shadowOf(host.activity)

    @Before
    fun launch() {
        host = Host()
        provider = Robolectric.setupContentProvider(FolderProvider::class.java, "files")
    }

    /**
     * Writes the text into the provider's folder and returns the content URI the activity will
     * read it through.
     */
    private fun provided(name: String, text: String): Uri {
        File(provider.folder, name).writeText(text)
        return Uri.parse("content://files/$name")
    }

    /** Answers the picker that the activity opened last, as Android delivers its result. */
    private fun answer(resultCode: Int, data: Intent?): ShadowActivity.IntentForResult {
        // Taking the next started intent consumes it, so a later call sees the activity opened
        // after this one.
        val opened = shadow.nextStartedActivityForResult
        shadow.receiveResult(opened.intent, resultCode, data)
        return opened
    }

    @Test
    fun pickedFilesAreCopiedIntoTheCache() {
        host.bridge.pickFiles(5, "image/png,text/plain", true)
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("", provided("a.png", "png bytes")).apply {
                addItem(ClipData.Item(provided("b.txt", "some text")))
                // This file is never written to the folder, so its copy fails; the two-path check
                // below shows such items are dropped rather than failing the whole pick.
                addItem(ClipData.Item(Uri.parse("content://files/missing.txt")))
            }
        }
        val opened = answer(Activity.RESULT_OK, picked)
        assertEquals(MainActivity.REQUEST_PICK_FILES, opened.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, opened.intent.action)
        // The comma-separated type string is split into the MIME type array extra.
        assertArrayEquals(arrayOf("image/png", "text/plain"), opened.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        assertTrue(opened.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))

        host.await("\"id\":5")
        val paths = host.resolved().getJSONArray("result")
        assertEquals(2, paths.length())
        val files = (0 until paths.length()).map { File(paths.getString(it)) }
        assertEquals(listOf("a.png", "b.txt"), files.map { it.name })
        assertEquals(listOf("png bytes", "some text"), files.map { it.readText() })
        // Copies land under the activity's cache directory and keep their display names.
        assertTrue(files.all { it.path.startsWith(host.activity.cacheDir.path) })

        // With an empty type string and single selection, the answer carries one URI in data
        // instead of clipData, and the result is still an array.
        host.bridge.pickFiles(6, "", false)
        answer(Activity.RESULT_OK, Intent().setData(provided("c.txt", "one")))
        host.await("\"id\":6")
        assertEquals("one", File(host.resolved().getJSONArray("result").getString(0)).readText())
    }

    @Test
    fun cancelledOrSupersededPickersResolveNull() {
        // Opening a second picker while the first waits resolves the first id with null before
        // anything is answered.
        host.bridge.pickFiles(5, "", false)
        host.bridge.pickFiles(6, "", false)
        assertEquals(5L, host.resolved().getLong("id"))
        assertTrue(host.resolved().isNull("result"))
        // Discards the first picker's intent so that answer cancels the second one, id 6.
        shadow.nextStartedActivityForResult
        answer(Activity.RESULT_CANCELED, null)
        assertEquals(6L, host.resolved().getLong("id"))
        assertTrue(host.resolved().isNull("result"))
    }

    @Test
    fun scanQrResolvesTheScannedText() {
        host.bridge.scanQr(6, "Scan the invite")
        // The scanner's text comes back in the SCAN_RESULT extra and is passed through unchanged
        // as the result.
        val opened = answer(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "desmodus:invite/1"))
        assertEquals(MainActivity.REQUEST_SCAN_QR, opened.requestCode)
        assertEquals(CaptureActivity::class.java.name, opened.intent.component!!.className)
        assertEquals("QR_CODE", opened.intent.getStringExtra("SCAN_FORMATS"))
        assertEquals("Scan the invite", opened.intent.getStringExtra("PROMPT_MESSAGE"))
        // The scan is limited to QR codes with the beep turned off.
        assertFalse(opened.intent.getBooleanExtra("BEEP_ENABLED", true))
        assertEquals("desmodus:invite/1", host.resolved().getString("result"))
    }

    @Test
    fun savedFileIsCopiedIntoTheChosenDocument() {
        host.bridge.saveFile(7, "notes.txt", "text/plain")
        val document = Uri.parse("content://files/notes.txt")
        val opened = answer(Activity.RESULT_OK, Intent().setData(document))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, opened.intent.action)
        assertEquals("notes.txt", opened.intent.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("text/plain", opened.intent.type)
        // Choosing the document only resolves its URI; no bytes are written until commitSave.
        assertEquals(document.toString(), host.resolved().getString("result"))

        val source = File(host.activity.cacheDir, "draft.txt").apply { writeText("line one\nline two") }
        host.bridge.commitSave(source.path, document.toString())
        // The save outcome reaches the page as a desmodusAndroidReply(...) call whose argument is
        // a JSON object holding uri and saved.
        val reply = JSONObject(host.await("desmodusAndroidReply").substringAfter("desmodusAndroidReply(").removeSuffix(")"))
        assertEquals(document.toString(), reply.getString("uri"))
        assertTrue(reply.getBoolean("saved"))
        assertEquals("line one\nline two", File(provider.folder, "notes.txt").readText())

        // A source file that does not exist still produces a reply for the target URI, with saved
        // false.
        host.bridge.commitSave(File(host.activity.cacheDir, "gone.txt").path, "content://files/other.txt")
        host.await("other.txt")
        assertTrue(host.lastJs!!.contains("\"saved\":false"))
    }

    /**
     * Compares whole JSON strings, so the reply must hold exactly an id and a boolean result, in
     * that order.
     */
    private fun resolvedAs(id: Long, result: Boolean) =
        assertEquals(JSONObject().put("id", id).put("result", result).toString(), host.resolved().toString())

    @Test
    fun micPermissionIsAskedAndItsAnswerResolved() {
        assertFalse(host.bridge.hasMicPermission())
        host.bridge.requestMicPermission(8)
        val asked = shadow.lastRequestedPermission
        assertEquals(MainActivity.REQUEST_MIC_PERMISSION, asked.requestCode)
        // Notifications are asked for in the same prompt as the microphone.
        assertArrayEquals(arrayOf("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS"), asked.requestedPermissions)
        // Grant results 0 and -1 are Android's granted and denied. Only the first, for
        // RECORD_AUDIO, decides the result, so a denied notification permission still resolves
        // true.
        host.answerPrompt(0, -1)
        resolvedAs(8, true)

        host.bridge.requestMicPermission(9)
        host.answerPrompt(-1, 0)
        resolvedAs(9, false)

        // One request waits while another comes: the first is answered false, the prompt's answer goes to the second.
        host.activity.pendingMicRequest = 10L
        host.bridge.requestMicPermission(11)
        resolvedAs(10, false)
        // 7202 is the notification prompt's request code, as ServiceTest asserts; its answer
        // leaves the waiting microphone request untouched.
        host.activity.onRequestPermissionsResult(7202, asked.requestedPermissions, intArrayOf(0, 0))
        resolvedAs(10, false)
        host.answerPrompt(0, 0)
        resolvedAs(11, true)

        // With RECORD_AUDIO already granted, the request resolves true at once, without any prompt
        // being answered.
        shadow.grantPermissions("android.permission.RECORD_AUDIO")
        assertTrue(host.bridge.hasMicPermission())
        host.bridge.requestMicPermission(12)
        resolvedAs(12, true)
    }
}
