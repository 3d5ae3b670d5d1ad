/*
 * One picker cell's data. As a data class, two items are equal only when every field matches, and
 * the library grid's diffing relies on that.
 */
package com.vallenor.library.features.common.chats.mediapicker

import android.graphics.Bitmap
import android.net.Uri

enum class MediaCellType { IMAGE, VIDEO, GIPHY }

/**
 * One pickable media item: a device image or video (imageUri), or a GIF (gifUrl).
 */
data class LibraryItemDataModel(
    val type: MediaCellType,
    val id: Int,
    val imageUri: Uri?,
    val gifUrl: String?,
    val thumbnail: Bitmap?,
    val mimeType: String?,
    val size: Long?,
    val width: Double?,
    val height: Double?
)
