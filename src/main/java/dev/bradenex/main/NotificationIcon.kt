package dev.bradenex.main

import android.content.Context

/** The app's own icon for notifications when it has one, else [fallback]. */
fun notificationIcon(context: Context, fallback: Int): Int =
    context.applicationInfo.icon.takeIf { it != 0 } ?: fallback
