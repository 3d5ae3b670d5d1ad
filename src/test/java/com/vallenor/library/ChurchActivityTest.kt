/*
 * Checks that a fresh ChurchActivity puts OAuthWebFragment in fragment_sequencer and starts with
 * the media picker sheet hidden.
 */
package com.vallenor.library

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.vallenor.library.features.thub.OAuthWebFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChurchActivityTest {

    @Test
    fun startsWithTheLoginScreenAndThePanelHidden() {
        val activity = startChurchActivity()
        // findFragmentById sees only fragments whose transaction has run, so this also proves that
        // the commit from onCreate executed.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_sequencer) is OAuthWebFragment)
        val panel = activity.findViewById<View>(R.id.bottom_sheet_media_picker_content)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(panel).state)
    }
}
