package dev.bradenex.main

import android.util.Log

/** Writes the app's errors to Android's log. */
class Logger {
    companion object {
        fun error(message: String) {
            Log.e("Desmodus", message)
        }
    }
}
