/*
 * Carries the service settings taken at construction and, when run, either stops DesmodusService
 * or starts it as a foreground service with mode, channel, server and muted as extras. The
 * notification permission is requested through the activity only on the first run that finds it
 * missing, tracked by a flag in the "desmodus" preferences; the service is started whether or not
 * it is granted.
 */
package dev.bradenex.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Objects;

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
        // equals on the literal handles a null mode, which then falls through and fails at the
        // requireNonNull check below.
        if ("off".equals(mode)) {
            activity.stopService(new Intent(activity, DesmodusService.class));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = activity.getSharedPreferences("desmodus", Context.MODE_PRIVATE);
            // The flag is saved before asking, so a dismissed or denied dialog is never shown
            // again by this task.
            if (!prefs.getBoolean("asked_notifications", false)) {
                prefs.edit().putBoolean("asked_notifications", true).apply();
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7202);
            }
        }
        Objects.requireNonNull(mode, "mode");
        Objects.requireNonNull(channel, "channel");
        Objects.requireNonNull(server, "server");
        Intent intent = new Intent(activity, DesmodusService.class).putExtra("mode", mode).putExtra("channel", channel).putExtra("server", server).putExtra("muted", this.muted);
        // Start failures are logged rather than thrown out of run.
        try {
            activity.startForegroundService(intent);
        } catch (Exception e) {
            Logger.Companion.error("couldn't start the service: " + e);
        }
    }
}
