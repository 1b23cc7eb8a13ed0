package builders;

import android.app.Notification;

public final class BuilderCompat {
    private BuilderCompat() {
    }

    /** Android 12 and later: show the foreground service's notification at once. */
    public static void applyApi31Options(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
