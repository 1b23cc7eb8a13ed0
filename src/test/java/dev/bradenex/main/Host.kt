package dev.bradenex.main

import android.content.Intent
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity launched as Robolectric hosts the app, with the page's side of the bridge. */
class Host(intent: Intent? = null) {
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    val web get() = shadowOf(activity.webView)
    val bridge get() = web.getJavascriptInterface("DesmodusAndroid") as MainActivity.Bridge

    /** The last script the activity evaluated in the page. */
    val lastJs: String? get() = web.lastEvaluatedJavascript

    /** Runs the main looper until the page's last script holds [text], as work on other threads posts it. */
    fun await(text: String): String {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            lastJs?.takeIf { text in it }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("the page never got $text; last: $lastJs")
    }

    /** The argument of the page's last desmodusResolve call. */
    fun resolved(): JSONObject = JSONObject(lastJs!!.removePrefix("window.desmodusResolve(").removeSuffix(")"))
}
