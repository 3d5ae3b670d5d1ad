/*
 * Turns a Uri into a file path where one is known, chosen by scheme and authority.
 */
package com.vallenor.library.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object FileUtils {

    /**
     * The file path behind a file Uri or a MediaStore content Uri, else null.
     */
    fun getPath(context: Context, uri: Uri): String? = when {
        uri.scheme == ContentResolver.SCHEME_FILE -> uri.path
        // Only MediaStore's authority is queried, for the DATA column of the first row; a null or
        // empty cursor gives null.
        uri.scheme == ContentResolver.SCHEME_CONTENT && uri.authority == MediaStore.AUTHORITY ->
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        else -> null
    }
}
