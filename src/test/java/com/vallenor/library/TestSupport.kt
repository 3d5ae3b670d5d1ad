/*
 * Shared test helpers: starting ChurchActivity, polling the main looper until a condition holds,
 * gathering the text of a view tree and of the showing dialog, and an in-memory media store
 * provider. TestMediaStore keeps one ContentValues row per item and writes each item's content to
 * a temp PNG file. Items are matched by collection URI or by item URI, and column values are
 * served from the rows through a MatrixCursor.
 */
package com.vallenor.library

import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration

/**
 * setup() takes the activity through create, start and resume, so its views exist on return.
 */
fun startChurchActivity(): ChurchActivity = Robolectric.buildActivity(ChurchActivity::class.java).setup().get()

/** Runs the main looper, and lets background work go on, until done() holds. */
fun settle(done: () -> Boolean) {
    // There are at most 500 rounds, each advancing the paused looper clock by 20 ms and sleeping
    // 10 ms of real time. That allows background threads about 5 s before the test fails.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * The walk is depth-first, and each TextView adds its text plus a newline. For example, a group
 * holding "a" and "b" yields "a\nb\n".
 */
fun texts(view: View): String = when (view) {
    is TextView -> view.text.toString() + "\n"
    is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
    else -> ""
}

/**
 * A dismissed dialog counts as none.
 */
fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

/**
 * This throws if no dialog is showing.
 */
fun latestDialogText(): String = texts(latestDialog()!!.window!!.decorView)

/**
 * The device's media store in the tests: rows in memory, each item's content in a file.
 */
class TestMediaStore : ContentProvider() {
    // Rows are never removed, so an id is always its row's position plus one.
    private val rows = ArrayList<ContentValues>()

    override fun onCreate() = true

    fun add(collection: Uri, mimeType: String, size: Long? = null): Uri {
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        size?.let { values.put(MediaStore.MediaColumns.SIZE, it) }
        return insert(collection, values)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        // The id is the row count plus one before the add, so the first item gets id 1, matching
        // the URI returned below.
        row.put(MediaStore.MediaColumns._ID, rows.size + 1L)
        // The collection URI is stored so that rowsOf can match either form of URI later.
        row.put("collection", uri.toString())
        val file = File.createTempFile("media", null)
        // Each item's content is a small picture, which also serves as its thumbnail.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        row.put(MediaStore.MediaColumns.DATA, file.path)
        rows.add(row)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    private fun rowsOf(uri: Uri) = rows.filter {
        val collection = Uri.parse(it.getAsString("collection"))
        // A collection URI matches all of its rows; an item URI matches only the row whose id is
        // appended.
        collection == uri || ContentUris.withAppendedId(collection, it.getAsLong(MediaStore.MediaColumns._ID)) == uri
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection ?: arrayOf(MediaStore.MediaColumns.SIZE)).apply {
            for (row in rowsOf(uri)) {
                addRow(columnNames.map {
                    // A size not given to add is computed from the content file's length.
                    if (it == MediaStore.MediaColumns.SIZE && !row.containsKey(it)) File(row.getAsString(MediaStore.MediaColumns.DATA)).length()
                    else row.get(it)
                })
            }
        }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        // Every matching row is updated, and 1 is returned whatever the count.
        rowsOf(uri).forEach { it.putAll(values) }
        return 1
    }

    // This is null when no row matches.
    override fun getType(uri: Uri): String? = rowsOf(uri).firstOrNull()?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /** Set by a test: the content can't be opened, as on a device without the write permission. */
    var refuseWrites = false

    // refuseWrites refuses every mode, read included.
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        if (refuseWrites) throw FileNotFoundException(mode) else ParcelFileDescriptor.open(File(path(uri)), ParcelFileDescriptor.parseMode(mode))

    // The type filter is ignored; the content is opened read-only through openAssetFile.
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?) = openAssetFile(uri, "r")

    // This throws when no row matches the URI.
    fun path(uri: Uri): String = rowsOf(uri)[0].getAsString(MediaStore.MediaColumns.DATA)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Registering under MediaStore.AUTHORITY routes the resolver's media URIs to this
         * provider.
         */
        fun register(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
