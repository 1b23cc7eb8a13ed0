package dev.bradenex.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stops the foreground service for mode "off", otherwise starts it with the given
 * settings, asking once for the notification permission where needed.
 */
public final class ServiceStartTask implements Runnable {
    public final String mode;
    public final MainActivity activity;
    public final String channel;
    public final String server;
    public final boolean muted;

    public ServiceStartTask(String mode, MainActivity activity, String channel, String server, boolean muted) {
        this.mode = mode;
        this.activity = activity;
        this.channel = channel;
        this.server = server;
        this.muted = muted;
    }

    @Override
    public final void run() {
        String mode = this.mode;
        MainActivity activity = this.activity;
        // Only the exact string "off" stops the service. Every other mode, including unknown ones,
        // starts it.
        if (Intrinsics.areEqual(mode, "off")) {
            Intrinsics.checkNotNullParameter(activity, "context");
            activity.stopService(new Intent(activity, DesmodusService.class));
            return;
        }
        // Notification permission is a runtime permission only from API 33. Below that no prompt
        // is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = activity.getSharedPreferences("desmodus", Context.MODE_PRIVATE);
            // The flag is stored before asking, so the prompt appears at most once even if the
            // user ignores it. The service starts either way, granted or not.
            if (!prefs.getBoolean("asked_notifications", false)) {
                prefs.edit().putBoolean("asked_notifications", true).apply();
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7202);
            }
        }
        String mode2 = this.mode;
        // A null mode, channel or server throws here, before any intent is built.
        Intrinsics.checkNotNullParameter(mode2, "mode");
        String channel = this.channel;
        Intrinsics.checkNotNullParameter(channel, "channel");
        String server = this.server;
        Intrinsics.checkNotNullParameter(server, "server");
        // The service reads its settings from these extras, so the key names must match what it
        // expects.
        Intent intent = new Intent(activity, DesmodusService.class).putExtra("mode", mode2).putExtra("channel", channel).putExtra("server", server).putExtra("muted", this.muted);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        try {
            // Start failures, such as Android refusing a foreground start from the background, are
            // only logged.
            activity.startForegroundService(intent);
        } catch (Exception e) {
            Logger.Companion.error("couldn't start the service: " + e);
        }
    }
}
