package dev.bradenex.main

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

/**
 * Hosts the page: creates the web view with its chrome client, hands it to [onWebViewCreate]
 * and loads the bundled page.
 */
abstract class WryActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = RustWebView(this)
        webView.webChromeClient = RustWebChromeClient(this)
        onWebViewCreate(webView)
        setContentView(webView)
        webView.loadUrl("file:///android_asset/index.html")
    }

    /** Called with the new web view before the page loads. */
    abstract fun onWebViewCreate(webView: RustWebView)
}
