/*
 * Shows and hides a media picker bottom sheet inside a host activity's FrameLayout and passes the
 * chosen item back to the host. The sheet starts hidden; showMediaPicker swaps in a new
 * MediaPickerFragment and half-expands the sheet once that fragment transaction commits. The
 * fragment reports its choice through fragmentSelected, which posts the item to the LiveData
 * returned by getDraftedMedia and hides the sheet.
 */
package com.vallenor.library.features.common.chats.mediapicker

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import com.vallenor.library.LibAbstractActivity
import com.vallenor.library.LibApplication
import com.vallenor.library.R
import com.vallenor.library.util.DeviceUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior

class MediaPickerBottomSheetContext(
    private val activity: LibAbstractActivity<*>,
    private val parent: FrameLayout
) : MediaPickerFragment.MediaPickerFragmentCallback {
    /**
     * BottomSheetBehavior.from throws if the parent's layout params do not carry a
     * BottomSheetBehavior.
     */
    private val bottomSheetBehavior = BottomSheetBehavior.from(parent)
    private val draftedMedia = MutableLiveData<LibraryItemDataModel>()
    private var fragment: MediaPickerFragment? = null

    init {
        hideMediaPicker()
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (DEBUG) Log.d(TAG, "onStateChanged: $newState")
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    override fun fragmentSelected(libraryItem: LibraryItemDataModel) {
        // postValue works from any thread, and observers get the value on the main thread; if
        // several posts arrive before dispatch, only the last one is delivered.
        draftedMedia.postValue(libraryItem)
        hideMediaPicker()
    }

    fun getActivity(): LibAbstractActivity<*> {
        return activity
    }

    fun getDraftedMedia(): MutableLiveData<LibraryItemDataModel> {
        return draftedMedia
    }

    fun getParent(): FrameLayout {
        return parent
    }

    fun hideMediaPicker() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    /**
     * Returns true only when the back press closed a visible sheet, so the host knows to skip its
     * own back handling.
     */
    fun onBackPressed(): Boolean {
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            return true
        }
        return false
    }

    fun showMediaPicker() {
        // Acts as a toggle: any state except half-expanded rebuilds the fragment and opens the
        // sheet, while calling again when half-expanded closes it.
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_HALF_EXPANDED) {
            val args = activity.intent.extras
            fragment = MediaPickerFragment.newInstance(args)
            fragment?.panelContext = this
            activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.bottom_sheet_media_picker_content, fragment!!)
                .runOnCommit {
                    // Peek at three quarters of the display height
                    bottomSheetBehavior.peekHeight = (DeviceUtil.getDisplayHeight(LibApplication.getInstance()) * 0.75).toInt()
                    // With fit-to-contents on, half-expanded is not a distinct resting state, and
                    // skipCollapsed makes a downward drag hide the sheet.
                    bottomSheetBehavior.isFitToContents = false
                    bottomSheetBehavior.skipCollapsed = true
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                }.commit()
        } else {
            hideMediaPicker()
        }
    }

    interface SupportsMediaPickerPanel {
        fun getMediaPickerBottomSheetContext(): MediaPickerBottomSheetContext
    }

    companion object {
        private const val DEBUG = false
        private val TAG = MediaPickerBottomSheetContext::class.java.getSimpleName()
    }
}
