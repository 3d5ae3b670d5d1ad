/*
 * Starts ChurchActivity under Robolectric after SignInServer.pointAt on the application. It then
 * prints the view tree, whether the media picker sheet is hidden, and the last address the login
 * WebView loaded. use closes the server when the block ends.
 */
package com.vallenor.library

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.vallenor.library.stubs.SignInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The README's start: ChurchActivity under Robolectric, with its views printed. */
@RunWith(RobolectricTestRunner::class)
class ChurchActivityStart {

    @Test
    fun start() {
        SignInServer(mapOf("token" to SignInServer.Account("1", "Ann", "Lee", "ann@example.org", true))).use { server ->
            server.pointAt(RuntimeEnvironment.getApplication())
            val activity = startChurchActivity()
            println(dump(activity.window.decorView, ""))
            val panel = BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_sheet_media_picker_content))
            println("media picker panel hidden: " + (panel.state == BottomSheetBehavior.STATE_HIDDEN))
            println("login page: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        }
    }

    /**
     * Gives one line per view with its class, its id name and a hidden mark, indenting two spaces
     * per level; a FrameLayout holding a WebView gives two lines, the second indented.
     */
    private fun dump(view: View, indent: String): String {
        // View.NO_ID is -1, which has no resource entry name, so views without an id print none.
        val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        val visibility = if (view.visibility == View.VISIBLE) "" else " (hidden)"
        return "$indent${view.javaClass.simpleName} $id$visibility\n" + if (view is ViewGroup) {
            (0 until view.childCount).joinToString("") { dump(view.getChildAt(it), "$indent  ") }
        } else ""
    }
}
