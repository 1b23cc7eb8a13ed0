package dev.bradenex.main

import android.content.Intent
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
}
