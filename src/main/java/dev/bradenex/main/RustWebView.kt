package dev.bradenex.main

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView

/** The page's web view, with JavaScript and DOM storage on. */
@SuppressLint("SetJavaScriptEnabled")
class RustWebView(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
