/*
 * Drives the media picker through ChurchActivity under Robolectric with native graphics. The tests
 * cover opening and closing the sheet, drafting picks from the device library, the camera and
 * Giphy, permission prompts, size and camera errors, and the debug dialog. Each test gets a fresh
 * instance, so the lazy activity, panel and behavior are built anew per test. Device media comes
 * from TestMediaStore, permissions are granted through Robolectric shadows, and outcomes are read
 * from the panel's drafted media.
 */
package com.vallenor.library

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.giphy.sdk.core.models.Image
import com.giphy.sdk.core.models.Images
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.pagination.GPHContent
import com.giphy.sdk.ui.views.GiphyGridView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.vallenor.library.features.common.chats.mediapicker.LibraryItemDataModel
import com.vallenor.library.features.common.chats.mediapicker.MediaCellType
import com.vallenor.library.features.common.chats.mediapicker.MediaPickerFragment
import com.vallenor.library.util.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaPickerTest {
    private val activity by lazy { startChurchActivity() }
    private val panel by lazy { activity.getMediaPickerBottomSheetContext() }
    /**
     * The BottomSheetBehavior belongs to the view that panel.getParent() returns, so sheet states
     * are read there.
     */
    private val behavior by lazy { BottomSheetBehavior.from(panel.getParent()) }

    /**
     * Opens the panel, waits for the half-expanded state, then returns the fragment shown in the
     * picker container.
     */
    private fun picker(): MediaPickerFragment {
        panel.showMediaPicker()
        settle { behavior.state == BottomSheetBehavior.STATE_HALF_EXPANDED }
        return activity.supportFragmentManager.findFragmentById(R.id.bottom_sheet_media_picker_content) as MediaPickerFragment
    }

    private fun drafted() = panel.getDraftedMedia().value

    /**
     * Checks that the last request asked for exactly this one permission, grants it, and hands the
     * result to the activity as the system would after the user accepts.
     */
    private fun grant(permission: String) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(permission)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    @Test
    fun showTogglesThePanelAndBackHidesIt() {
        picker()
        // The peek height is three quarters of the display: a 1920-pixel-high screen gives 1440.
        assertEquals((activity.resources.displayMetrics.heightPixels * 0.75).toInt(), behavior.peekHeight)
        // A second showMediaPicker while the sheet is open hides it, so the call toggles.
        panel.showMediaPicker()
        settle { behavior.state == BottomSheetBehavior.STATE_HIDDEN }
        picker()
        activity.onBackPressed()
        settle { behavior.state == BottomSheetBehavior.STATE_HIDDEN }
        // Back hid the sheet instead of finishing the activity. Once the sheet is hidden,
        // panel.onBackPressed returns false, so a further back press would reach the activity.
        assertFalse(activity.isFinishing)
        assertFalse(panel.onBackPressed())
    }

    @Test
    fun aPickIsDraftedAndHidesThePanel() {
        val item = LibraryItemDataModel(MediaCellType.IMAGE, 1, Uri.parse("content://media/1"), null, null, null, 1, null, null)
        picker().selectMedia(item)
        // Picking both drafts the item and hides the panel.
        settle { drafted() == item && behavior.state == BottomSheetBehavior.STATE_HIDDEN }
    }

    @Test
    fun libraryAsksForAccessThenListsAndPicksTheDevicesMedia() {
        val store = TestMediaStore.register()
        // Images are listed before videos, so with the camera cell first the grid has three cells
        // and the video sits at position 2.
        store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg", 100)
        val video = store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", 200)
        val view = picker().requireView()
        // Without READ_EXTERNAL_STORAGE the access prompt shows instead of media.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.library_access_layout).visibility)
        view.findViewById<View>(R.id.request_library_access).performClick()
        grant(READ_EXTERNAL_STORAGE)
        val grid = view.findViewById<RecyclerView>(R.id.library_picker)
        settle { grid.adapter!!.itemCount == 3 && grid.findViewHolderForAdapterPosition(2) != null }
        // The library grid lays out three cells per row.
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The drafted item keeps the Uri the store returned and the VIDEO type.
        settle { drafted()?.imageUri == video && drafted()?.type == MediaCellType.VIDEO }
    }

    @Test
    fun cameraCellAsksForThePermissionThenPicksThePhoto() {
        val store = TestMediaStore.register()
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Storage access is granted up front so the library grid appears and its camera cell can
        // be tapped.
        shadowOf(activity.application).grantPermissions(READ_EXTERNAL_STORAGE)
        val grid = picker().requireView().findViewById<RecyclerView>(R.id.library_picker)
        settle { grid.findViewHolderForAdapterPosition(0) != null }
        // Cell 0 is the camera cell; tapping it asks for CAMERA first.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        grant(CAMERA)
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        // The launched intent is a chooser, with photo capture as its main intent and video
        // capture as the first extra choice.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.action)
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent).action)
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // A photo comes back as a Bitmap in the data extra. The test expects it saved as
        // image/jpeg behind the drafted Uri, with a thumbnail.
        shadowOf(activity).receiveResult(chooser, RESULT_OK, Intent().putExtra("data", photo))
        settle { drafted() != null }
        assertEquals(MediaCellType.IMAGE, drafted()!!.type)
        assertEquals("image/jpeg", activity.contentResolver.getType(drafted()!!.imageUri!!))
        assertNotNull(drafted()!!.thumbnail)
    }

    @Test
    fun aPhotoTheMediaStoreRefusesIsNotPicked() {
        // With the store refusing writes the photo can't be saved, and nothing may be drafted.
        TestMediaStore.register().refuseWrites = true
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.application).grantPermissions(CAMERA)
        picker().selectCamera()
        val photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_OK, Intent().putExtra("data", photo))
        assertNull(drafted())
    }

    @Test
    fun cameraVideoIsPickedUnlessTooLarge() {
        val store = TestMediaStore.register()
        val video = store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", 1000)
        // One byte over MAX_MEDIA_FILESIZE must be refused with the too-large alert, leaving no
        // draft.
        val large = store.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", MediaPickerFragment.MAX_MEDIA_FILESIZE + 1)
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(activity.application).grantPermissions(CAMERA)
        val picker = picker()
        picker.selectCamera()
        // A video comes back as the data Uri of the result rather than as an extra.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(large))
        settle { latestDialog() != null }
        assertTrue(latestDialogText().contains(activity.getString(R.string.chat_media_library_error_media_too_large)))
        assertNull(drafted())
        picker.selectCamera()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, RESULT_OK, Intent().setData(video))
        // The 1000-byte video is drafted with the size the store recorded.
        settle { drafted()?.imageUri == video && drafted()?.type == MediaCellType.VIDEO && drafted()?.size == 1000L }
    }

    @Test
    fun noCameraShowsAnAlert() {
        // No camera feature is declared here, so selectCamera must show an alert instead of
        // launching.
        picker().selectCamera()
        settle { latestDialog() != null }
        assertTrue(latestDialogText().contains(activity.getString(R.string.chat_media_library_error_no_camera_message)))
    }

    @Test
    fun gifTabShowsTrendingSearchesAndPicksAGif() {
        val view = picker().requireView()
        view.findViewById<View>(R.id.gif_button).performClick()
        val grid = view.findViewById<GiphyGridView>(R.id.giphy_picker)
        assertEquals(View.VISIBLE, grid.visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.search).visibility)
        // The GIF tab starts on trending content; a query switches to search, and clearing it
        // returns to trending.
        assertSame(GPHContent.trendingGifs, grid.content)
        val input = view.findViewById<EditText>(R.id.search_input)
        input.setText("cats")
        assertEquals("cats", grid.content!!.query)
        input.setText("")
        assertSame(GPHContent.trendingGifs, grid.content)
        // Selecting a Giphy image of 200 by 100 drafts a GIPHY item with id 0, no Uri, the GIF
        // address as gifUrl and the size as doubles.
        grid.gridCallback!!.didSelectMedia(Media(Images(Image("https://gifs/1.gif", 200, 100))))
        settle { drafted() != null }
        assertEquals(LibraryItemDataModel(MediaCellType.GIPHY, 0, null, "https://gifs/1.gif", null, null, null, 200.0, 100.0), drafted())
    }

    @Test
    fun debugMediaItemShowsTheUriDetails() {
        val store = TestMediaStore.register()
        val uri = store.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/png", 5)
        picker().debugMediaItem(LibraryItemDataModel(MediaCellType.IMAGE, 1, uri, null, null, null, 5, null, null))
        val text = latestDialogText()
        // The debug text must hold the Uri path in brackets, the MIME type in braces, the
        // authority in parentheses, the scheme in angle brackets and the store's file path between
        // tildes.
        for (part in listOf("[${uri.path}]", "{image/png}", "(media)", "<content>", "~${store.path(uri)}~")) {
            assertTrue(part, text.contains(part))
        }
    }

    @Test
    fun filePathsComeOnlyFromFileAndMediaStoreUris() {
        // A file Uri gives its path; a content Uri with an authority other than MediaStore's gives
        // null.
        assertEquals("/sdcard/a.jpg", FileUtils.getPath(activity, Uri.parse("file:///sdcard/a.jpg")))
        assertNull(FileUtils.getPath(activity, Uri.parse("content://downloads/1")))
    }
}
