// Stand-in for Giphy's UI SDK (com.giphy.sdk:ui): see Media.kt. The grid keeps the content and the
// callback it is given; with no Giphy service here it loads and shows no GIFs.
package com.giphy.sdk.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.pagination.GPHContent

interface GPHGridCallback {
    fun contentDidUpdate(resultCount: Int)

    fun didSelectMedia(media: Media)
}

class GiphyGridView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var content: GPHContent? = null
    var gridCallback: GPHGridCallback? = null

    fun setCallback(callback: GPHGridCallback) {
        gridCallback = callback
    }
}
