/*
 * Drives call audio through the page bridge under Robolectric and checks the communication device.
 * It should be the speaker while no headset is present, the headset once one appears, and the
 * speaker again when the headset is removed. After call audio is turned off it should be unset,
 * even if a headset arrives later.
 */
package dev.bradenex.main

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class CallAudioTest {
    private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    @Test
    fun callAudioRoutesToAHeadsetElseTheSpeakerUntilOff() {
        val host = Host()
        val audio = host.activity.audioManager
        val devices = shadowOf(audio)
        val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        // Only the earpiece and the speaker are available here, and the speaker is expected, so
        // routing chooses the speaker over the earpiece.
        devices.setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), speaker))

        host.bridge.setCallAudio(true)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertSame(speaker, audio.communicationDevice)

        devices.addAvailableCommunicationDevice(headset, true)
        // The device callback was registered with a null handler, so it runs on the main looper,
        // which must be idled before the route is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(headset, audio.communicationDevice)
        devices.removeAvailableCommunicationDevice(headset, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(speaker, audio.communicationDevice)

        host.bridge.setCallAudio(false)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertNull(audio.communicationDevice)
        // Turning call audio off unregistered the callback, so this new headset leaves the device
        // unset.
        devices.addAvailableCommunicationDevice(headset, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(audio.communicationDevice)
    }
}
