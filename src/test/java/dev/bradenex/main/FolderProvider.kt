/*
 * Serves files from a cache subfolder as content URIs for the picker tests. The URI's last path
 * segment names the file. query reports that segment as the display name, and openFile opens the
 * file in the requested mode. Insert, update and delete change nothing.
 */
package dev.bradenex.main

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/** A document provider for the pickers' tests: content://files/NAME is the file NAME in [folder]. */
class FolderProvider : ContentProvider() {
    /**
     * A getter that calls mkdirs on each access, so the folder exists before any file is opened.
     */
    val folder get() = File(context!!.cacheDir, "provided").apply { mkdirs() }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
