package dev.bradenex.main

import android.app.Activity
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

    /** Answers the permission prompt that the activity opened last, as Android delivers it. */
    fun answerPrompt(vararg results: Int) {
        val shadow = shadowOf(activity)
        val prompt = shadow.nextStartedActivityForResult.intent
        val names = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
        shadow.receiveResult(prompt, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results))
    }

    /** The argument of the page's last desmodusResolve call. */
    fun resolved(): JSONObject = JSONObject(lastJs!!.removePrefix("window.desmodusResolve(").removeSuffix(")"))
}
