/*
 * Checks DesmodusService's foreground notification and its wake and Wi-Fi locks as the bridge's
 * setService switches between call, connected and off modes. Each setService call is followed by
 * deliver, which takes the start intent the activity sent. When a controller is given, deliver
 * runs onStartCommand on that same service, so a test watches one service change state.
 * Notification actions are fired by replaying their pending intents into the service, and their
 * effect is read from the JavaScript last run in the page.
 */
package dev.bradenex.main

import android.app.Notification
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /** Delivers the start intent that setService sent, as Android would, to [running] or a new service. */
    private fun deliver(host: Host, running: ServiceController<DesmodusService>? = null): ServiceController<DesmodusService> {
        // Fails unless the next started service targets DesmodusService; the intent is consumed,
        // so the next call reads the one after it.
        val intent = shadowOf(host.activity).nextStartedService
        assertEquals(DesmodusService::class.java.name, intent.component!!.className)
        // Reusing the running controller keeps the locks from the earlier start, which the mode
        // tests depend on; a new service is created only for the first start.
        return (running?.withIntent(intent) ?: Robolectric.buildService(DesmodusService::class.java, intent).create())
            .startCommand(0, 1)
    }

    private fun foreground(service: ServiceController<DesmodusService>): Notification =
        shadowOf(service.get()).lastForegroundNotification

    @Test
    fun callModeShowsTheCallNotificationAndHoldsLocks() {
        val host = Host()
        host.bridge.setService("call", "General", "Home server", false)
        val service = deliver(host)
        val notice = foreground(service)
        assertEquals("voice", notice.channelId)
        assertEquals("In voice: General", shadowOf(notice).contentTitle)
        assertEquals("Home server", shadowOf(notice).contentText)
        assertEquals(listOf("Mute", "Leave"), notice.actions.map { it.title })
        assertTrue(notice.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Call mode acquires both locks; the fields are nullable because other modes clear them.
        assertTrue(service.get().voiceWakeLock!!.isHeld)
        assertTrue(service.get().voiceWifiLock!!.isHeld)

        host.bridge.setService("call", "General", "Home server", true)
        // The muted flag changes only the title suffix and the first action's label.
        val muted = foreground(deliver(host, service))
        assertEquals("In voice: General (muted)", shadowOf(muted).contentTitle)
        assertEquals("Unmute", muted.actions[0].title)
    }

    @Test
    fun otherModesShowConnectedAndReleaseLocksAndOffStops() {
        val host = Host()
        host.bridge.setService("call", "General", "Home server", false)
        val service = deliver(host)
        val wake = service.get().voiceWakeLock!!
        val wifi = service.get().voiceWifiLock!!

        host.bridge.setService("connected", "", "", false)
        val notice = foreground(deliver(host, service))
        assertEquals("connection", notice.channelId)
        assertEquals("Connected", shadowOf(notice).contentTitle)
        // Leaving call mode releases both locks and clears the fields.
        assertFalse(wake.isHeld || wifi.isHeld)
        assertNull(service.get().voiceWakeLock)

        host.bridge.setService("call", "General", "", false)
        deliver(host, service)
        val again = service.get().voiceWakeLock!!
        // Off stops the service rather than starting it; the test then destroys the service itself
        // and checks that the reacquired lock is released.
        host.bridge.setService("off", "", "", false)
        assertEquals(DesmodusService::class.java.name, shadowOf(host.activity).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(again.isHeld)
    }

    @Test
    fun notificationPermissionIsAskedOnce() {
        val host = Host()
        host.bridge.setService("connected", "", "", false)
        val asked = shadowOf(host.activity).lastRequestedPermission
        assertEquals(7202, asked.requestCode)
        assertArrayEquals(arrayOf("android.permission.POST_NOTIFICATIONS"), asked.requestedPermissions)
        assertTrue(host.activity.getSharedPreferences("desmodus", Context.MODE_PRIVATE).getBoolean("asked_notifications", false))

        host.bridge.setService("connected", "", "", false)
        // The saved asked_notifications flag prevents a second prompt, yet the service is still
        // started on both calls.
        assertSame(asked, shadowOf(host.activity).lastRequestedPermission)
        assertEquals(2, shadowOf(host.activity).allStartedServices.size)
    }

    @Test
    fun muteAndLeaveReachThePage() {
        val host = Host()
        host.bridge.setService("call", "General", "Home server", false)
        val service = deliver(host)
        val notice = foreground(service)
        for ((index, action) in listOf("mute", "leave").withIndex()) {
            // Each action's pending intent is replayed into the running service, which passes the
            // action to the page's desmodusVoiceAction hook when one is defined.
            service.withIntent(shadowOf(notice.actions[index].actionIntent).savedIntent).startCommand(0, 2)
            assertEquals("window.desmodusVoiceAction && window.desmodusVoiceAction(\"$action\")", host.lastJs)
        }
        // Handling an action does not post a new foreground notification.
        assertSame(notice, foreground(service))

        // With no current activity the action has nowhere to go, so no JavaScript runs; assertSame
        // shows lastJs was not replaced.
        MainActivity.currentActivity = null
        val before = host.lastJs
        service.withIntent(Intent(host.activity, DesmodusService::class.java).setAction("desmodus.voice.MUTE")).startCommand(0, 3)
        assertSame(before, host.lastJs)
    }
}
