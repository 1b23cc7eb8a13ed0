package dev.bradenex.main

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.JavascriptInterface
import com.google.zxing.integration.android.IntentIntegrator
import java.lang.ref.WeakReference
import org.json.JSONObject
import tasks.CallAudioTask

/**
 * The Bradenex activity plus a JavaScript bridge (`window.DesmodusAndroid`) for
 * notifications, clipboard, pickers, QR scanning and call audio.
 */
class MainActivity : WryActivity() {

    /**
     * Set by onWebViewCreate(); until then, page calls are dropped and deep links and
     * notification targets are held for the page to take.
     */
    @JvmField var webView: RustWebView? = null

    /** Bridge call id and request code of the picker currently open. */
    private var pendingPicker: Pair<Long, Int>? = null

    /** `desmodus:` deep link captured at launch / onNewIntent. */
    @Volatile private var launchLink: String? = null

    /** Target of a clicked notification, delivered like launchLink. */
    @Volatile private var launchTarget: String? = null

    /** Whether the activity is foregrounded */
    @Volatile private var visible = false

    /** Lazily resolved, cached for the activity's lifetime. */
    val audioManager by lazy(AudioManagerProvider(this@MainActivity))

    /** Device classes preferred for call audio; the built-in speaker is the fallback. */
    private val commDeviceTypes = linkedSetOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_HEARING_AID,
    )
    /**
     * Id of the bridge call awaiting the microphone prompt; onRequestPermissionsResult resolves it
     * once and clears it.
     */
    @JvmField var pendingMicRequest: Long? = null

    /** While set, device changes re-apply the call audio route. */
    @Volatile var audioRoutingEnabled = false

    /**
     * Added or removed devices only re-pick the route while a call audio session is on.
     */
    val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            if (audioRoutingEnabled) updateAudioRoute()
        }

        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            if (audioRoutingEnabled) updateAudioRoute()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured before super.onCreate and held until the page calls takeLaunchLink /
        // takeLaunchTarget.
        launchLink = getDeepLink(intent)
        launchTarget = intent?.getStringExtra("desmodus_target")
        // Held weakly so the static field does not keep a destroyed activity alive.
        currentActivity = WeakReference(this)
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        notifyVisibility(true)
    }

    override fun onStop() {
        notifyVisibility(false)
        super.onStop()
    }

    override fun onWebViewCreate(webView: RustWebView) {
        this.webView = webView
        webView.addJavascriptInterface(Bridge(), "DesmodusAndroid")
    }

    /** Hands a notification click or deep link to the page, or holds it until the page asks. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val view = webView
        // A click on a running activity lands here because the notification intent is SINGLE_TOP.
        intent.getStringExtra("desmodus_target")?.let { target ->
            if (view == null) launchTarget = target
            else view.evaluateJavascript(
                "window.desmodusNotificationClick && " +
                    "window.desmodusNotificationClick(${JSONObject.quote(target)})",
                null,
            )
        }
        // An intent can carry both a target and a link; one without a link stops here.
        val link = getDeepLink(intent) ?: return
        if (view == null) {
            // No page yet: takeLaunchLink hands it over later, as with the
            // launch intent in onCreate.
            launchLink = link
        } else {
            // Without desmodusOpenLink in the page the link is dropped, not stored.
            view.evaluateJavascript(
                "window.desmodusOpenLink ? window.desmodusOpenLink(${JSONObject.quote(link)}) : 0",
                null,
            )
        }
    }

    /** A `desmodus:` link from a VIEW intent, if there is one. */
    private fun getDeepLink(intent: Intent?): String? =
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString?.takeIf { it.startsWith("desmodus:") }

    /**
     * Back asks the page first (desmodusBack); key repeats are swallowed.
     */
    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event)
        // Holding Back fires only once, so desmodusBack runs once per press.
        if ((event?.repeatCount ?: 0) > 0) return true
        val view = webView ?: run {
            moveTaskToBack(true)
            return true
        }
        // The callback gets the result JSON-encoded, so both true and "true" keep the app open;
        // false, null or an error backgrounds the task rather than finishing it.
        view.evaluateJavascript("window.desmodusBack ? window.desmodusBack() : false") { result ->
            if (result?.trim()?.removeSurrounding("\"") != "true") moveTaskToBack(true)
        }
        return true
    }

    /**
     * Completes one bridge call in the page.
     */
    fun sendResult(id: Long, result: Any?) {
        // JSONObject.put with null would drop the key, so JSONObject.NULL makes the page receive
        // an explicit null.
        val json = JSONObject().put("id", id).put("result", result ?: JSONObject.NULL)
        // WebView calls must run on the UI thread and callers may be on worker threads; with no
        // WebView the result is lost.
        runOnUiThread { webView?.evaluateJavascript("window.desmodusResolve($json)", null) }
    }

    /**
     * Opens a picker for one bridge call. A call still waiting on an earlier
     * picker is resolved with null first.
     */
    @Suppress("DEPRECATION")
    fun launchPicker(id: Long, requestCode: Int, intent: Intent) {
        // Only one picker is tracked, so the superseded call gets null rather than waiting
        // forever.
        pendingPicker?.let { sendResult(it.first, null) }
        pendingPicker = Pair(id, requestCode)
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            Logger.error("no app to handle the picker: $e")
            // Cleared before resolving so a later onActivityResult cannot resolve the same id
            // again.
            pendingPicker = null
            sendResult(id, null)
        }
    }

    /**
     * Tells the page the activity's foreground state — called from onStart/onStop.
     */
    private fun notifyVisibility(visible: Boolean) {
        // Volatile because isVisible reads it from a binder thread; before the page exists only
        // the flag changes.
        this.visible = visible
        webView?.evaluateJavascript(
            "window.desmodusVisible && window.desmodusVisible($visible)",
            null,
        )
    }

    /** Routes call audio to a connected headset, else to the speaker. */
    fun updateAudioRoute() {
        // The order of availableCommunicationDevices, not of commDeviceTypes, picks among several
        // connected headsets.
        val preferred = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.availableCommunicationDevices.run {
            firstOrNull { it.type in commDeviceTypes } ?: firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        } else {
            null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // With neither a headset nor the built-in speaker listed, the current device is left
            // as it is.
            if (preferred != null) audioManager.setCommunicationDevice(preferred)
        } else {
            // Pre-S: speakerphone unless a headset-type output is connected.
            @Suppress("DEPRECATION")
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = devices.none { it.type in commDeviceTypes }
        }
    }

    /** Accessed from JavaScript on a WebView binder thread, never the UI thread. */
    inner class Bridge {
        /**
         * Bridge methods run on a binder thread, so UI work is posted.
         */
        @JavascriptInterface
        fun setService(mode: String, channel: String, server: String, muted: Boolean) =
            runOnUiThread(ServiceStartTask(mode, this@MainActivity, channel, server, muted))

        /** The deep link the app was opened with, handed over once. */
        @JavascriptInterface
        fun takeLaunchLink(): String? {
            // Read then cleared: a second call returns null.
            val link = launchLink
            launchLink = null
            return link
        }

        /** The target of a clicked notification, handed over once. */
        @JavascriptInterface
        fun takeLaunchTarget(): String? {
            val target = launchTarget
            launchTarget = null
            return target
        }

        // Whether the activity is in the foreground.
        @JavascriptInterface
        fun isVisible(): Boolean = visible

        // Switches call audio routing on the UI thread.
        @JavascriptInterface
        fun setCallAudio(active: Boolean) = runOnUiThread(CallAudioTask(this@MainActivity, active, 2))

        @JavascriptInterface
        fun hasMicPermission(): Boolean = checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

        @JavascriptInterface
        fun getClipboardText(): String? {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // An empty clip gives null; coerceToText turns URI or intent items into text.
            val item = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
            return item?.coerceToText(this@MainActivity)?.toString()
        }

        @JavascriptInterface
        fun setClipboardText(text: String) {
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Desmodus", text))
        }

        @JavascriptInterface
        fun requestMicPermission(id: Long) {
            runOnUiThread(ActivityTask(this, this@MainActivity, id, 2))
        }

        @JavascriptInterface
        fun pickFiles(id: Long, mimeTypes: String, multiple: Boolean) {
            runOnUiThread(PickFilesTask(mimeTypes, this@MainActivity, id, multiple))
        }

        @JavascriptInterface
        fun scanQr(id: Long, prompt: String) {
            runOnUiThread(ActivityTask(this@MainActivity, prompt, id))
        }

        @JavascriptInterface
        fun saveFile(id: Long, name: String, mimeType: String) {
            runOnUiThread(SaveFileTask(this@MainActivity, id, mimeType, name))
        }

        @JavascriptInterface
        fun commitSave(path: String, uri: String) {
            // Runs on its own thread, so the bridge call returns before the work ends.
            Thread(CommitSaveTask(path, this@MainActivity, uri, 1)).start()
        }

        @JavascriptInterface
        fun notify(group: String, title: String, body: String, target: String) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created once; an app cannot raise or lower an existing channel's
            // importance afterwards.
            if (
                nm.getNotificationChannel(NOTICE_CHANNEL) == null
            ) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        NOTICE_CHANNEL,
                        "Messages",
                        NotificationManager.IMPORTANCE_HIGH,
                    ).apply { description = "New messages and DMs" },
                )
            }
            val intent = Intent(this@MainActivity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("desmodus_target", target)
            // Request code per group, so each group keeps its own PendingIntent;
            // FLAG_UPDATE_CURRENT swaps in the newest target.
            val pending = PendingIntent.getActivity(
                this@MainActivity,
                group.hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = Notification.Builder(this@MainActivity, NOTICE_CHANNEL)
                .setSmallIcon(notificationIcon(this@MainActivity, android.R.drawable.sym_action_chat))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
            // Tag group with id 0 means one notice per group: a new one replaces it and
            // cancelNotice(group) removes it.
            nm.notify(group, 0, notification)
        }

        @JavascriptInterface
        fun cancelNotice(group: String) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(group, 0)
        }
    }

    /** Picker and scanner results; multi-select arrives as ClipData, a single pick as data. */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results for another request code leave the pending picker untouched.
        val pending = pendingPicker ?: return
        if (requestCode != pending.second) return
        pendingPicker = null

        // Cancelled or empty results resolve the call with null.
        if (resultCode != Activity.RESULT_OK || data == null) {
            sendResult(pending.first, null)
            return
        }
        when (pending.second) {
            REQUEST_PICK_FILES -> {
                val uris = mutableListOf<Uri>()
                val clip = data.clipData
                // Multi-select fills ClipData, a single pick fills data; with neither, an empty
                // list is sent.
                if (clip != null) {
                    for (i in 0 until clip.itemCount) {
                        uris.add(clip.getItemAt(i).uri)
                    }
                } else {
                    data.data?.let { uris.add(it) }
                }
                // Processed off the UI thread.
                Thread(ActivityTask(uris, this, pending.first, 0)).start()
            }
            REQUEST_SAVE_FILE -> {
                val uri = data.data
                // Keep access to the chosen document beyond this result.
                if (uri != null) {
                    try {
                        // Providers that offer no persistable grant throw; the URI is still
                        // returned.
                        contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                        )
                    } catch (e: Exception) {
                        Logger.error("no persistable permission for $uri: $e")
                    }
                }
                sendResult(pending.first, uri?.toString())
            }
            REQUEST_SCAN_QR -> {
                val scan = IntentIntegrator.parseActivityResult(resultCode, data)
                sendResult(pending.first, scan.contents)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_MIC_PERMISSION) return
        val id = pendingMicRequest ?: return
        pendingMicRequest = null
        // The index is looked up, not assumed; an interrupted request gives empty arrays and
        // reports false.
        val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        val granted = index >= 0 && grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
        sendResult(id, granted)
    }

    companion object {
        /** The most recently created activity. */
        @Volatile
        var currentActivity: WeakReference<MainActivity>? = null

        /**
         * onActivityResult matches on these, so they must stay distinct.
         */
        const val REQUEST_PICK_FILES = 7101
        const val REQUEST_SAVE_FILE = 7102
        const val REQUEST_SCAN_QR = 7103
        const val REQUEST_MIC_PERMISSION = 7201

        const val NOTICE_CHANNEL = "messages"
    }
}
