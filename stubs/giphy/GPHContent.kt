// Stand-in for Giphy's UI SDK (com.giphy.sdk:ui): see Media.kt. Content is what a grid shows:
// trending GIFs, or the results of a search.
package com.giphy.sdk.ui.pagination

import com.giphy.sdk.core.models.enums.MediaType

class GPHContent(val query: String?, val mediaType: MediaType) {
    companion object {
        val trendingGifs = GPHContent(null, MediaType.gif)

        fun searchQuery(search: String, mediaType: MediaType) = GPHContent(search, mediaType)
    }
}
