/*
 * Checks how MainActivity connects the page to the outside: launch intents, later intents,
 * visibility, the back key, the clipboard and message notifications. Each test reads either a
 * bridge return value or the last script evaluated in the web view. Only ACTION_VIEW intents with
 * a desmodus: link count as links. The launch link and the notification target are each handed out
 * once and are null after that.
 */
package dev.bradenex.main

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun launchLinkAndTargetAreHandedOnce() {
        // The launch intent carries a link and also a desmodus_target extra.
        val host = Host(view("desmodus:room/42").putExtra("desmodus_target", "chat/1"))
        assertEquals("desmodus:room/42", host.bridge.takeLaunchLink())
        // The second take returns null because each value is handed out only once.
        assertNull(host.bridge.takeLaunchLink())
        assertEquals("chat/1", host.bridge.takeLaunchTarget())
        assertNull(host.bridge.takeLaunchTarget())
    }

    @Test
    fun linksAndTargetsGoToTheRunningPage() {
        val host = Host()
        host.controller.newIntent(view("desmodus:room/42"))
        // The running page gets the link as a script that first checks desmodusOpenLink exists,
        // with the slash in the string escaped as \/.
        assertEquals("window.desmodusOpenLink ? window.desmodusOpenLink(\"desmodus:room\\/42\") : 0", host.lastJs)
        host.controller.newIntent(Intent().putExtra("desmodus_target", "chat/1"))
        assertEquals("window.desmodusNotificationClick && window.desmodusNotificationClick(\"chat\\/1\")", host.lastJs)
        // A link sent to the running page is not also stored for takeLaunchLink.
        assertNull(host.bridge.takeLaunchLink())
    }

    @Test
    fun otherLinksAreIgnored() {
        val host = Host(view("https://example.com/x"))
        assertNull(host.bridge.takeLaunchLink())
        val before = host.lastJs
        host.controller.newIntent(view("https://example.com/x"))
        // An ACTION_SEND intent with a desmodus: URI is ignored as well, so only ACTION_VIEW
        // counts.
        host.controller.newIntent(Intent(Intent.ACTION_SEND, Uri.parse("desmodus:room/42")))
        assertEquals(before, host.lastJs)
        assertNull(Host(Intent(Intent.ACTION_SEND, Uri.parse("desmodus:room/42"))).bridge.takeLaunchLink())
    }

    @Test
    fun visibilityFollowsStartAndStop() {
        val host = Host()
        assertTrue(host.bridge.isVisible())
        // Starting the activity also pushes visible=true to the page, besides the bridge reporting
        // it.
        assertEquals("window.desmodusVisible && window.desmodusVisible(true)", host.lastJs)
        host.controller.pause().stop()
        assertFalse(host.bridge.isVisible())
        assertEquals("window.desmodusVisible && window.desmodusVisible(false)", host.lastJs)
    }

    @Test
    fun backAsksThePageAndMovesBackUnlessItAnswersTrue() {
        val host = Host()
        val before = host.lastJs
        // A repeat count of 1 marks a held key. The activity consumes it without asking the page,
        // so no new script runs.
        val repeat = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)
        assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, repeat))
        assertEquals(before, host.lastJs)

        assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals("window.desmodusBack ? window.desmodusBack() : false", host.lastJs)
        val answer = host.web.lastEvaluatedJavascriptCallback
        // Both the boolean true and the JSON string "true" keep the task in front. Only the answer
        // "false" moves it back.
        answer.onReceiveValue("true")
        answer.onReceiveValue("\"true\"")
        assertFalse(shadowOf(host.activity).isTaskMovedToBack)
        answer.onReceiveValue("false")
        assertTrue(shadowOf(host.activity).isTaskMovedToBack)

        val other = Host()
        other.activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // A null answer from evaluateJavascript counts as not handled, so the task moves back.
        other.web.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        assertTrue(shadowOf(other.activity).isTaskMovedToBack)
    }

    @Test
    fun clipboardRoundTripsAndEmptyGivesNull() {
        val bridge = Host().bridge
        // An empty clipboard gives null rather than an empty string.
        assertNull(bridge.getClipboardText())
        bridge.setClipboardText("hello")
        assertEquals("hello", bridge.getClipboardText())
    }

    @Test
    fun oneMessageNotificationPerGroupAndTapOpensItsTarget() {
        val host = Host()
        val nm = shadowOf(host.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Both calls use tag "dm", so the second replaces the first. What remains is one
        // notification with id 0 on the "messages" channel, showing Bob's message.
        host.bridge.notify("dm", "Alice", "hi", "chat/1")
        host.bridge.notify("dm", "Bob", "hello", "chat/2")
        assertEquals(1, nm.allNotifications.size)
        val notice = nm.getNotification("dm", 0)
        assertEquals("messages", notice.channelId)
        assertEquals("Bob", shadowOf(notice).contentTitle)
        assertEquals("hello", shadowOf(notice).contentText)
        assertTrue(nm.notificationChannels.any { it.id == "messages" })

        // Replaying the notification's saved content intent sends the latest target, chat/2, to
        // the page.
        host.controller.newIntent(shadowOf(notice.contentIntent).savedIntent)
        assertEquals("window.desmodusNotificationClick && window.desmodusNotificationClick(\"chat\\/2\")", host.lastJs)

        // Cancelling by tag removes the group's notification.
        host.bridge.cancelNotice("dm")
        assertEquals(0, nm.allNotifications.size)
    }
}
