/*
 * Supplies the system AudioManager as a zero-argument function, which MainActivity's lazy
 * audioManager calls once on first access.
 */
package dev.bradenex.main

import android.content.Context
import android.media.AudioManager

class AudioManagerProvider(private val activity: MainActivity) : () -> AudioManager {
    override fun invoke(): AudioManager {
        return activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
}
