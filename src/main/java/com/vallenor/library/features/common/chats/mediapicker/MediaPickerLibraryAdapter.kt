/*
 * Shows media as grid cells and sends taps back to MediaPickerFragment. submitList always puts a
 * null item first, so cell 0 is the camera cell and each media item sits one position later.
 */
package com.vallenor.library.features.common.chats.mediapicker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.vallenor.library.R

/**
 * The library grid. Its first cell, the list's null item, opens the camera; tapping any other
 * cell picks its media.
 */
class MediaPickerLibraryAdapter(private val fragment: MediaPickerFragment) :
    ListAdapter<LibraryItemDataModel?, MediaPickerLibraryAdapter.CellHolder>(DIFF) {

    class CellHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
        val label: TextView = view.findViewById(R.id.label)
    }

    /**
     * Example: two items give three cells, the camera cell and then the two; a null list gives
     * only the camera cell.
     */
    override fun submitList(list: List<LibraryItemDataModel?>?) {
        super.submitList(listOf(null) + list.orEmpty())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder {
        return CellHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_media_picker_cell, parent, false)
        )
    }

    override fun onBindViewHolder(holder: CellHolder, position: Int) {
        val item = getItem(position)
        holder.thumbnail.setImageBitmap(item?.thumbnail)
        if (item == null) {
            holder.label.setText(R.string.chat_media_library_camera_title)
            holder.itemView.setOnClickListener { fragment.selectCamera() }
        } else {
            // Holders are reused, so the label and the click handler are set on every bind;
            // otherwise a media cell could keep the camera title or the camera action.
            holder.label.text = null
            holder.itemView.setOnClickListener { fragment.selectMedia(item) }
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<LibraryItemDataModel?>() {
            // Items match by imageUri, so the camera cell, whose Uri is null, matches itself
            // across lists.
            override fun areItemsTheSame(oldItem: LibraryItemDataModel?, newItem: LibraryItemDataModel?) =
                oldItem?.imageUri == newItem?.imageUri

            override fun areContentsTheSame(oldItem: LibraryItemDataModel?, newItem: LibraryItemDataModel?) =
                oldItem == newItem
        }
    }
}
