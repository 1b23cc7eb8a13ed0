package tasks;

import android.media.AudioManager;
import android.os.Build;

import dev.bradenex.main.MainActivity;

/**
 * Switches call audio: on puts audio in communication mode and keeps the route on a headset or the
 * speaker as devices come and go; off stops that and restores normal mode.
 */
public final class CallAudioTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final boolean active;

    public CallAudioTask(MainActivity activity, boolean active, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.active = active;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() {
        AudioManager audioManager = activity.getAudioManager();
        if (active) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            activity.setAudioRoutingEnabled(true);
            audioManager.registerAudioDeviceCallback(activity.getDeviceCallback(), null);
            activity.updateAudioRoute();
        } else {
            activity.setAudioRoutingEnabled(false);
            audioManager.unregisterAudioDeviceCallback(activity.getDeviceCallback());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }
}
