/*
 * Hosts the sign-in flow and the media picker panel in one activity. onCreate must build the
 * MediaPickerBottomSheetContext before anything asks for it, because the field is lateinit.
 * Fragments that pick media reach the panel through getMediaPickerBottomSheetContext, and back
 * presses go to the panel before the activity. loggedIn and switchToAreaManager only show a toast.
 */
package com.vallenor.library

import android.os.Bundle
import android.widget.Toast
import com.vallenor.library.features.common.chats.mediapicker.MediaPickerBottomSheetContext
import com.vallenor.library.features.thub.OAuthWebFragment

/**
 * The launcher: the login screen in fragment_sequencer, over it the media picker panel.
 */
class ChurchActivity : LibAbstractActivity<LibApplication>(),
    MediaPickerBottomSheetContext.SupportsMediaPickerPanel {
    private lateinit var mediaPickerBottomSheetContext: MediaPickerBottomSheetContext

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_church)
        mediaPickerBottomSheetContext =
            MediaPickerBottomSheetContext(this, findViewById(R.id.bottom_sheet_media_picker_content))
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // existing fragment, and a second replace would throw away its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_sequencer, OAuthWebFragment.newInstance(intent.extras))
                .commit()
        }
    }

    override fun getMediaPickerBottomSheetContext(): MediaPickerBottomSheetContext {
        return mediaPickerBottomSheetContext
    }

    // An open media picker takes the back press first.
    override fun onBackPressed() {
        if (!mediaPickerBottomSheetContext.onBackPressed()) {
            super.onBackPressed()
        }
    }

    fun loggedIn() {
        Toast.makeText(this, R.string.logged_in, Toast.LENGTH_LONG).show()
    }

    fun switchToAreaManager() {
        Toast.makeText(this, R.string.signed_up, Toast.LENGTH_LONG).show()
    }
}
