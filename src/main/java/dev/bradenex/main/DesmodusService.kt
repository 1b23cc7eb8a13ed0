/*
 * Runs a foreground service whose notification depends on the start intent. With mode "call" it
 * posts an ongoing call notification with Mute and Leave actions and takes a partial wake lock and
 * a Wi-Fi lock. Any other mode posts a minimal connection notification and drops those locks. Each
 * start rebuilds the notification and promotes the service to the foreground again, so switching
 * mode only needs another start intent. The Mute and Leave buttons send intents back to this same
 * service, which hands them to the current activity. The two lock fields are shared by
 * onStartCommand, releaseLocks and onDestroy.
 */
package dev.bradenex.main

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
import android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import builders.BuilderCompat
import compat.ForegroundCompat

/**
 * Foreground service that keeps the app connected in the background.
 *
 *  • In call mode it shows a call notification with Mute / Leave actions and
 *    holds a wake lock and a Wi-Fi lock while the call lasts.
 *  • Otherwise it shows a low-importance "Connected" notification and releases
 *    any held locks.
 *  • Tapping either notification brings the app back to the front.
 */
class DesmodusService : Service() {
    companion object {
        const val defaultFlags = 0
        private const val CONNECTION_CHANNEL_ID = "connection"
        private const val VOICE_CHANNEL_ID = "voice"
        /**
         * Only the plain startForeground path uses this notification id.
         */
        private const val CONNECTION_NOTIFICATION_ID = 1
    }

    /**
     * Set once per call and left in place across repeated call-mode starts, until releaseLocks
     * clears it.
     */
    @JvmField
    var voiceWakeLock: PowerManager.WakeLock? = null

    @JvmField
    var voiceWifiLock: WifiManager.WifiLock? = null

    fun ensureChannel(id: String, name: String, importance: Int, description: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel is only created once; an existing one is left unchanged.
        if (nm.getNotificationChannel(id) == null) {
            val channel = NotificationChannel(id, name, importance).apply {
                this.description = description
                setShowBadge(false)
            }
            nm.createNotificationChannel(channel)
        }
    }

    // Releases the voice wake lock and Wi-Fi lock, if they are held.
    fun releaseLocks() {
        // Checks isHeld before each release, then nulls both fields so the next call-mode start
        // creates fresh locks; a second call in a row does nothing.
        voiceWakeLock?.let { wl -> if (wl.isHeld) wl.release() }
        voiceWifiLock?.let { wl -> if (wl.isHeld) wl.release() }
        voiceWakeLock = null
        voiceWifiLock = null
    }

    /**
     * Binding is not supported, so the service is driven only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The locks are freed here so a destroyed service does not leave the CPU or Wi-Fi held
        // awake.
        releaseLocks()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Mute / Leave action buttons fire this path via PendingIntent.getService.
        // They are forwarded to the live activity (if any) on its UI thread, and
        // the notification is not re-posted.
        val action = intent?.action
        if (action == "desmodus.voice.MUTE" || action == "desmodus.voice.LEAVE") {
            // If no activity is available, the action is dropped without any effect.
            val activity: MainActivity? = MainActivity.currentActivity?.get()
            when (action) {
                "desmodus.voice.MUTE" -> activity?.runOnUiThread(JsEvalTask(activity, "mute", 1))
                "desmodus.voice.LEAVE" -> activity?.runOnUiThread(JsEvalTask(activity, "leave", 1))
            }
            // Returning here also leaves any held locks as they were.
            return START_NOT_STICKY
        }

        // Any value other than "call", including a missing extra or a null intent, selects the
        // connection notification.
        val mode = intent?.getStringExtra("mode")

        // Call mode emits a call-style notification with Mute / Leave
        // actions; otherwise a background connection notification is shown.
        val notification = if (mode == "call") {
            // Missing extras fall back, so the title reads "In voice: Voice" and no content text
            // is set.
            val channelName = intent?.getStringExtra("channel") ?: "Voice"
            val serverName = intent?.getStringExtra("server") ?: ""
            val muted = intent?.getBooleanExtra("muted", false) ?: false

            ensureChannel(
                VOICE_CHANNEL_ID,
                "Voice calls",
                NotificationManager.IMPORTANCE_LOW,
                "Shown while you're in a voice channel"
            )
            // The request codes and FLAG_UPDATE_CURRENT stay fixed, so each call-mode start
            // refreshes the same PendingIntents instead of adding new ones.
            val muteIntent = PendingIntent.getService(
                this, 1,
                Intent(this, DesmodusService::class.java).setAction("desmodus.voice.MUTE"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val leaveIntent = PendingIntent.getService(
                this, 2,
                Intent(this, DesmodusService::class.java).setAction("desmodus.voice.LEAVE"),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The label follows the muted extra, for example muted=true shows "Unmute", but the
            // button sends the MUTE action in both states.
            val muteLabel = if (muted) "Unmute" else "Mute"

            val builder = Notification.Builder(this, VOICE_CHANNEL_ID)
                .setContentTitle(if (muted) "In voice: $channelName (muted)" else "In voice: $channelName")
                .setSmallIcon(notificationIcon(this, android.R.drawable.ic_btn_speak_now))
                .setContentIntent(
                    PendingIntent.getActivity(
                        this, 0,
                        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_CALL)
                .addAction(
                    Notification.Action.Builder(null, muteLabel, muteIntent).build()
                )
                .addAction(
                    Notification.Action.Builder(null, "Leave", leaveIntent).build()
                )
            if (serverName.isNotEmpty()) builder.setContentText(serverName)
            // The extra builder options are applied only on Android 12 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                BuilderCompat.applyApi31Options(builder)
            }
            builder.build()
        } else {
            ensureChannel(
                CONNECTION_CHANNEL_ID,
                "Background connection",
                NotificationManager.IMPORTANCE_MIN,
                "Keeps Desmodus connected so new messages notify you. You can hide this one."
            )
            Notification.Builder(this, CONNECTION_CHANNEL_ID)
                .setContentTitle("Connected")
                .setContentText("Desmodus will notify you of new messages")
                .setSmallIcon(notificationIcon(this, android.R.drawable.stat_notify_sync_noanim))
                // Tap → bring the app to the front.
                .setContentIntent(
                    PendingIntent.getActivity(
                        this, 0,
                        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                )
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        }

        try {
            // Android 14 and later get an explicit foreground service type. Android 10 to 13 in
            // call mode use the call-specific helper, and every other case uses plain
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Remote messaging, plus the microphone while in a call
                ForegroundCompat.startForegroundWithType(
                    this,
                    notification,
                    if (mode == "call") FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING or FOREGROUND_SERVICE_TYPE_MICROPHONE
                    else FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mode == "call") {
                ForegroundCompat.startForegroundForCall(this, notification)
            } else {
                startForeground(CONNECTION_NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // Returning here skips the lock handling below, so no wake or Wi-Fi lock is taken when
            // promotion to the foreground fails.
            Logger.error("foreground service couldn't start: $e")
            return START_NOT_STICKY
        }

        if (mode == "call") {
            // Keep the CPU and Wi-Fi awake for the duration of the call.
            if (voiceWakeLock == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                voiceWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Desmodus:voice").apply {
                    // Not reference-counted, so the single release in releaseLocks frees it
                    // however many times acquire ran.
                    setReferenceCounted(false)
                    acquire()
                }
            }
            if (voiceWifiLock == null) {
                // The Wi-Fi service is looked up through the application context rather than the
                // service itself.
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                voiceWifiLock = wm.createWifiLock(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    else WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "Desmodus:voice"
                ).apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
        } else {
            // Switching to connection mode frees both locks while the service keeps running in the
            // foreground.
            releaseLocks()
        }

        // START_NOT_STICKY: if killed, don't auto-restart.
        return START_NOT_STICKY
    }
}
