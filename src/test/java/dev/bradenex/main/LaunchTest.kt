/*
 * Launches MainActivity and checks the page's setup: a RustWebView with JavaScript enabled, the
 * DesmodusAndroid bridge attached, a RustWebChromeClient installed and the bundled index.html
 * loaded.
 */
package dev.bradenex.main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsThePageWithTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // WryActivity passes the web view to setContentView, so it is child 0 of the
        // android.R.id.content frame.
        val view = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertTrue(view is RustWebView)
        val webView = view as RustWebView
        assertTrue(webView.settings.javaScriptEnabled)
        val shadow = shadowOf(webView)
        assertTrue(shadow.getJavascriptInterface("DesmodusAndroid") is MainActivity.Bridge)
        assertEquals("file:///android_asset/index.html", shadow.lastLoadedUrl)
        assertTrue(shadow.webChromeClient is RustWebChromeClient)
    }
}
