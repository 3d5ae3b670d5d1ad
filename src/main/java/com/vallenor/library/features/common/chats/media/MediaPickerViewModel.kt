/*
 * Reads the device's images and videos from MediaStore on a background coroutine and publishes
 * them as one list through mediaList. loadMedia queries the image collection, then the video
 * collection, into a shared buffer. The list therefore holds every image before any video, each
 * group newest first. Each row becomes a LibraryItemDataModel with a content Uri, a thumbnail when
 * one can be made, and its type, size and dimensions.
 */
package com.vallenor.library.features.common.chats.media

import android.app.Application
import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.vallenor.library.features.common.chats.mediapicker.LibraryItemDataModel
import com.vallenor.library.features.common.chats.mediapicker.MediaCellType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.launch

/**
 * The device's images and videos, read from MediaStore through contentResolver.
 */
class MediaPickerViewModel(app: Application, private val contentResolver: ContentResolver) :
    AndroidViewModel(app) {
    private val media = MutableLiveData<List<LibraryItemDataModel>>()
    val mediaList: LiveData<List<LibraryItemDataModel>> get() = media

    fun loadMedia() {
        CoroutineScope(IO).launch {
            val items = ArrayList<LibraryItemDataModel>()
            load(MediaCellType.IMAGE, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items)
            load(MediaCellType.VIDEO, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, items)
            // postValue is the LiveData call allowed off the main thread; observers get the whole
            // list once, after both queries finish.
            media.postValue(items)
        }
    }

    private fun load(type: MediaCellType, collection: Uri, items: MutableList<LibraryItemDataModel>) {
        // The order matters: the cursor is read by index, 0 id, 1 MIME type, 2 size, 3 width, 4
        // height.
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT
        )
        // A null cursor skips this collection and leaves items as they were.
        contentResolver.query(collection, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")
            ?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(0)
                    // Example: id 42 in the image collection gives that collection's Uri with /42
                    // appended, and the item is picked by that Uri.
                    val uri = ContentUris.withAppendedId(collection, id)
                    // A missing thumbnail leaves the cell blank.
                    val thumbnail = runCatching {
                        // From Android Q on, one call serves both types at 200 by 200; before Q
                        // the type picks the image or the video thumbnail API.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            contentResolver.loadThumbnail(uri, Size(200, 200), null)
                        } else if (type == MediaCellType.VIDEO) {
                            MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null)
                        } else {
                            MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
                        }
                    }.getOrNull()
                    items.add(
                        LibraryItemDataModel(
                            type, id.toInt(), uri, null, thumbnail, cursor.getString(1),
                            cursor.getLong(2), cursor.getDouble(3), cursor.getDouble(4)
                        )
                    )
                }
            }
    }
}
